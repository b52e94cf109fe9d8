/*
 * Checks that the compat StrictMode policies route framework violations into ViolationSubject, and
 * that each one reaches the recorder tagged with a report type. Each test resets shared state and
 * installs one policy. It then triggers a single violation through StrictMode, drains the loopers
 * that could carry the report, and filters the recorded errors by type.
 */
package com.taobao.monitor.olympic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.StrictMode;
import android.os.strictmode.CustomViolation;
import android.os.strictmode.SqliteObjectLeakedViolation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StrictModePoliciesTest {

    @Test
    public void threadPolicySendsEachViolationToViolationSubjectTypedByClass() {
        ViolationRecorder recorder = ViolationRecorder.reset();
        OlympicThreadCompat.setPolicy(new OlympicThreadCompat.Policy.Builder().detectAll().build());

        StrictMode.noteSlowCall("slow");
        // Both the main looper and Global's handler thread are drained, because the report may
        // pass through either one before it reaches the recorder.
        shadowOf(Looper.getMainLooper()).idle();
        ViolationRecorder.idleWorker();

        List<ViolationError> errors = recorder.ofType("HA_MAIN_THREAD_IO");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getThrowable() instanceof CustomViolation);
    }

    @Test
    public void vmPolicyAsTheLauncherBuildsItSendsALeakedSqliteObjectAsResourceLeak() {
        ViolationRecorder recorder = ViolationRecorder.reset();
        // These are the detections the launcher enables. Only detectLeakedSqlLiteObjects matters
        // for the leak raised below.
        OlympicVmCompat.setPolicy(new OlympicVmCompat.Policy.Builder()
                .detectNonSdkApiUsage()
                .detectContentUriWithoutPermission()
                .detectLeakedClosableObjects()
                .detectLeakedRegistrationObjects()
                .detectLeakedSqlLiteObjects()
                .build());

        // This is reported without any main-looper step, so draining the worker alone is enough.
        StrictMode.onSqliteObjectLeaked("leaked cursor", new Throwable());
        ViolationRecorder.idleWorker();

        List<ViolationError> errors = recorder.ofType("HA_RESOURCE_LEAK");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getThrowable() instanceof SqliteObjectLeakedViolation);
    }
}
