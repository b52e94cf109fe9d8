package com.ali.alihadeviceevaluator.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AliHALifecycleTest {

    @Test
    public void foregroundAndBackgroundReachTheHardwareState() {
        AliHALifecycle lifecycle = new AliHALifecycle();

        lifecycle.onForeground(null);
        lifecycle.onBackground(null);

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AliHAHardware")) {
            logged.add(item.msg);
        }
        List<String> expected = new ArrayList<>();
        expected.add("app background: false");
        expected.add("app background: true");
        assertEquals(expected, logged);
    }
}
