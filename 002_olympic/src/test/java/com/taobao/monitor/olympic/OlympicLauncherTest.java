package com.taobao.monitor.olympic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.StrictMode;

import com.taobao.monitor.olympic.common.Switcher;
import com.taobao.monitor.olympic.utils.ObjectInvoker;
import com.taobao.orange.OrangeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OlympicLauncherTest {

    private static void run(String appVersion) {
        Map<String, Object> params = new HashMap<>();
        params.put("appVersion", appVersion);
        new OlympicLauncher(RuntimeEnvironment.getApplication(), params).run();
    }

    private static SharedPreferences olympicPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("olympic", Context.MODE_PRIVATE);
    }

    /**
     * Makes a StrictMode slow call on the main thread and tells whether TBSender sent it on to the
     * error-report client as HA_MAIN_THREAD_IO.
     */
    private static boolean slowCallReported() {
        ShadowLog.clear();
        StrictMode.noteSlowCall("slow");
        shadowOf(Looper.getMainLooper()).idle();
        ViolationRecorder.idleWorker();
        ViolationRecorder.idleWorker();
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BizErrorReporter")) {
            sent |= item.msg.startsWith("HA_MAIN_THREAD_IO STACK");
        }
        return sent;
    }

    @Test
    public void sampledRunReportsStrictModeSlowCallThroughTBSender() {
        ViolationRecorder.reset();
        run("1.0.0.1000");

        assertTrue(slowCallReported());
    }

    @Test
    public void releaseRunInstallsNothingUntilAStoredSampleSwitchIsLoaded() {
        ViolationRecorder.reset();
        run("1.0.0");
        assertFalse(slowCallReported());
        assertFalse(OlympicPerformanceMode.detectOverBitmapEnabled());

        olympicPreferences().edit().putString("OlympicSample", "1").commit();
        run("1.0.0");
        assertTrue(slowCallReported());
        assertTrue(OlympicPerformanceMode.detectOverBitmapEnabled());
    }

    @Test
    public void performanceSwitchOffLeavesPluginsOffWhileStrictModeGoesIn() {
        ViolationRecorder.reset();
        olympicPreferences().edit().putString("OlympicSample", "1").putString("Performance", "false").commit();
        run("1.0.0");

        assertFalse(OlympicPerformanceMode.detectOverBitmapEnabled());
        assertTrue(slowCallReported());
    }

    @Test
    public void remoteSwitchPushIsAppliedAndStoredForTheNextLaunch() {
        ViolationRecorder.reset();
        new OlympicOrangeLauncher().init();
        Map<String, String> configs = new HashMap<>();
        configs.put("OlympicSample", "1");
        configs.put("BitmapSize", "100");
        OrangeConfig.getInstance().push("Olympic", configs);

        assertEquals(100, Switcher.value("BitmapSize", 512));
        assertEquals(configs, olympicPreferences().getAll());

        OrangeConfig.getInstance().push("Olympic", Collections.<String, String>emptyMap());
        assertEquals(configs, olympicPreferences().getAll());

        // The next launch starts with no switches in memory and loads the stored ones.
        ObjectInvoker.wrap(Switcher.class).get("sMap").<Map<?, ?>>toObject().clear();
        run("1.0.0");
        assertTrue(OlympicPerformanceMode.detectOverBitmapEnabled());
    }
}
