/*
 * Tests the SharedPreferences checks. Host detection reports preferences obtained from an
 * Activity. Action detection reports a commit that takes too long, measured here with a listener
 * that sleeps 150 ms on Robolectric's simulated clock. Reports are appended in order, so the host
 * report comes before the long-cost report. The written value must still be readable through the
 * returned preferences and through the Application's preferences of the same name.
 */
package com.taobao.monitor.olympic.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.taobao.monitor.olympic.OlympicPerformanceCompat;
import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.ViolationRecorder;
import com.taobao.monitor.olympic.plugins.preferences.BadSharedPreferencesViolation;
import com.taobao.monitor.olympic.plugins.preferences.SPLongCostViolation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesPluginTest {

    @Test
    public void activityHostAndSlowCommitAreReportedWhileValuesPassThrough() {
        ViolationRecorder recorder = ViolationRecorder.reset();
        OlympicPerformanceCompat.setPerformancePolicy(new OlympicPerformanceCompat.Policy.Builder()
                .detectBadSharedPreferencesHost().detectBadSharedPreferencesAction().build());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Host detection fires right on this call, before any edit.
        SharedPreferences preferences = activity.getSharedPreferences("sp", 0);
        List<ViolationError> errors = recorder.ofType("HA_MAIN_THREAD_IO");
        assertEquals(1, errors.size());
        assertEquals(BadSharedPreferencesViolation.class, errors.get(0).getThrowable().getClass());
        assertTrue(errors.get(0).getThrowable().getMessage().contains("Activity"));

        SharedPreferences.OnSharedPreferenceChangeListener slow =
                new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                        SystemClock.sleep(150);
                    }
                };
        // commit notifies listeners synchronously on the main thread, so the 150 ms sleep falls
        // inside the time measured for the commit.
        preferences.registerOnSharedPreferenceChangeListener(slow);
        assertTrue(preferences.edit().putString("key", "value").commit());

        assertEquals(2, recorder.ofType("HA_MAIN_THREAD_IO").size());
        // Index 1, because the host report recorded earlier is at index 0.
        Throwable longCost = recorder.ofType("HA_MAIN_THREAD_IO").get(1).getThrowable();
        assertEquals(SPLongCostViolation.class, longCost.getClass());
        assertEquals("cost:150", longCost.getMessage());
        assertEquals("value", preferences.getString("key", null));
        // Reading through the Application shows the write reached the shared file and not only the
        // object the activity returned.
        assertEquals("value", RuntimeEnvironment.getApplication().getSharedPreferences("sp", 0)
                .getString("key", null));
    }

    @Test
    public void actionDetectionAloneReportsASlowCommit() {
        ViolationRecorder recorder = ViolationRecorder.reset();
        OlympicPerformanceCompat.setPerformancePolicy(new OlympicPerformanceCompat.Policy.Builder()
                .detectBadSharedPreferencesAction().build());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        SharedPreferences preferences = activity.getSharedPreferences("sp", 0);
        preferences.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
                SystemClock.sleep(150);
            }
        });
        assertTrue(preferences.edit().putString("key", "value").commit());

        // Without host detection, only the slow-commit report is expected.
        List<ViolationError> errors = recorder.ofType("HA_MAIN_THREAD_IO");
        assertEquals(1, errors.size());
        assertEquals(SPLongCostViolation.class, errors.get(0).getThrowable().getClass());
    }
}
