package com.taobao.monitor.olympic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.StrictMode;

import com.taobao.monitor.olympic.common.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OlympicLauncherTest {

    @Test
    public void sampledRunReportsStrictModeSlowCallThroughTBSender() {
        ViolationRecorder.reset();
        Map<String, Object> params = new HashMap<>();
        params.put("appVersion", "1.0.0.1000");
        new OlympicLauncher(RuntimeEnvironment.getApplication(), params).run();

        StrictMode.noteSlowCall("slow");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Global.instance().handler().getLooper()).idle();

        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BizErrorReporter")) {
            sent |= item.msg.startsWith("HA_MAIN_THREAD_IO STACK");
        }
        assertTrue(ShadowLog.getLogs().toString(), sent);
    }
}
