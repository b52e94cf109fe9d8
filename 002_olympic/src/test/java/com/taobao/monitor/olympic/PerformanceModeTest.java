package com.taobao.monitor.olympic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.IInterface;
import android.os.ServiceManager;
import android.view.IWindowManager;

import com.taobao.monitor.olympic.common.Switcher;
import com.taobao.monitor.olympic.plugins.BasePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PerformanceModeTest {

    private static final ViolationError WITH_THROWABLE = new ViolationError.Builder("T")
            .setMessage("message").setThrowable(new IllegalStateException("boom")).build();
    private static final ViolationError WITHOUT_THROWABLE = new ViolationError.Builder("T")
            .setMessage("message").build();

    private static void policy(OlympicPerformanceMode.PerformancePolicy.Builder builder) {
        OlympicPerformanceMode.setPerformancePolicy(builder.build());
    }

    @Test
    public void penaltyLogLogsTheViolation() {
        ViolationRecorder recorder = ViolationRecorder.reset();
        policy(new OlympicPerformanceMode.PerformancePolicy.Builder().penaltyLog());

        OlympicPerformanceMode.onOverBitmap(WITH_THROWABLE);

        assertEquals(Collections.singletonList(WITH_THROWABLE), recorder.errors);
        assertEquals(WITH_THROWABLE.toString(), ShadowLog.getLogsForTag("OlympicPerformanceMode").get(0).msg);
    }

    @Test
    public void penaltyDeathThrowsTheViolationsThrowableOrItsMessage() {
        ViolationRecorder.reset();
        policy(new OlympicPerformanceMode.PerformancePolicy.Builder().penaltyDeath());

        try {
            OlympicPerformanceMode.onMainThreadBlocked(WITH_THROWABLE);
            fail();
        } catch (RuntimeException e) {
            assertSame(WITH_THROWABLE.getThrowable(), e.getCause());
        }
        try {
            OlympicPerformanceMode.onMainThreadBlocked(WITHOUT_THROWABLE);
            fail();
        } catch (RuntimeException e) {
            assertEquals("message", e.getMessage());
        }
    }

    @Test
    public void penaltyFlashScreenAsksTheWindowManagerToFlash() {
        ViolationRecorder.reset();
        final List<Object> flashes = new ArrayList<>();
        final IWindowManager original = IWindowManager.Stub.asInterface(ServiceManager.getService("window"));
        // Records the flash and passes every call on, as the window service stays for later tests.
        IInterface windowManager = (IInterface) Proxy.newProxyInstance(IWindowManager.class.getClassLoader(),
                new Class[]{IWindowManager.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                        if (method.getName().equals("showStrictModeViolation")) {
                            flashes.add(args[0]);
                        }
                        return method.invoke(original, args);
                    }
                });
        ShadowServiceManager.addBinderService("window", IWindowManager.class, windowManager);
        policy(new OlympicPerformanceMode.PerformancePolicy.Builder().penaltyFlashScreen());

        OlympicPerformanceMode.onActivityLeaked(WITHOUT_THROWABLE);

        assertEquals(Collections.<Object>singletonList(true), flashes);
    }

    @Test
    public void detectAllAndPermitAllLeavePenaltiesAlone() {
        ViolationRecorder.reset();
        policy(new OlympicPerformanceMode.PerformancePolicy.Builder().penaltyDeath().detectAll().permitAll());

        assertFalse(OlympicPerformanceMode.detectOverBitmapEnabled());
        assertFalse(OlympicPerformanceMode.detectBadSharedPreferencesActionEnabled());
        try {
            OlympicPerformanceMode.onOverBitmap(WITHOUT_THROWABLE);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    private static class CountingPlugin extends BasePlugin {
        static int sRuns;

        @Override
        protected String getSimpleName() {
            return "CountingPlugin";
        }

        @Override
        protected void onExecute() {
            sRuns++;
        }
    }

    @Test
    public void pluginSwitchedOffRunsOnceSwitchedOnAndNeverTwice() {
        ViolationRecorder.reset();
        CountingPlugin.sRuns = 0;
        Switcher.update(Collections.<String, Object>singletonMap("CountingPlugin", "false"));
        new CountingPlugin().execute();
        assertEquals(0, CountingPlugin.sRuns);

        Switcher.update(Collections.<String, Object>singletonMap("CountingPlugin", "true"));
        new CountingPlugin().execute();
        new CountingPlugin().execute();
        assertEquals(1, CountingPlugin.sRuns);
    }
}
