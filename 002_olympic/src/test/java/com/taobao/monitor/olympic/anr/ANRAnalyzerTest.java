/*
 * Checks that ANRAnalyzer, once executed, answers the ANR broadcast by asking ActivityManager for
 * the processes in error state. It reports only the entry that is both NOT_RESPONDING and has this
 * process's pid. The shadow makes ActivityManager read its service from IActivityManagerSingleton.
 * The test stores a proxy in that singleton's mInstance, so the query returns a fixed list of
 * three entries.
 */
package com.taobao.monitor.olympic.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.ViolationRecorder;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ANRAnalyzerTest.FrameworkActivityManager.class)
public class ANRAnalyzerTest {

    /**
     * Makes ActivityManager reach its service through IActivityManagerSingleton, as the framework
     * does, in place of Robolectric's service that answers nothing.
     */
    @Implements(ActivityManager.class)
    public static class FrameworkActivityManager {
        @Implementation
        protected static IActivityManager getService() {
            // The framework Singleton.get returns mInstance when it is already set, so the proxy
            // stored by the test is what gets returned.
            return ObjectInvoker.wrap(ActivityManager.class).get("IActivityManagerSingleton").invoke("get").toObject();
        }
    }

    /**
     * The tag is always "tag", so the test can show that getExceptionMessage comes from the
     * matched entry's tag.
     */
    private static ActivityManager.ProcessErrorStateInfo errorState(int pid, int condition, String longMsg) {
        ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
        info.pid = pid;
        info.condition = condition;
        info.longMsg = longMsg;
        info.tag = "tag";
        return info;
    }

    @Test
    public void anrBroadcastReportsThisProcessNotRespondingEntryWithEveryThreadStack() {
        ViolationRecorder recorder = ViolationRecorder.reset();
        // The first entry fails the pid check and the second fails the condition check. Only the
        // third should produce a report.
        final List<ActivityManager.ProcessErrorStateInfo> states = Arrays.asList(
                errorState(Process.myPid() + 1, ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING, "other process"),
                errorState(Process.myPid(), ActivityManager.ProcessErrorStateInfo.CRASHED, "crashed"),
                errorState(Process.myPid(), ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING, "ANR in this process"));
        Object service = Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class[]{IActivityManager.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Every method except getProcessesInErrorState answers null.
                        return method.getName().equals("getProcessesInErrorState") ? states : null;
                    }
                });
        // The proxy has to be in place before the analyzer runs and before the broadcast is sent.
        ObjectInvoker.wrap(ActivityManager.class).get("IActivityManagerSingleton").set("mInstance", service);

        new ANRAnalyzer().execute();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.ANR"));
        // The broadcast is delivered on the main looper, and the report can then pass through
        // Global's handler thread, so both are drained.
        shadowOf(Looper.getMainLooper()).idle();
        ViolationRecorder.idleWorker();

        List<ViolationError> errors = recorder.ofType("HA_ANR_INFO");
        assertEquals(1, errors.size());
        String message = errors.get(0).getMessage();
        assertTrue(message.startsWith("ANR in this process\n"));
        // Besides the entry's longMsg, the message carries stack dumps of all threads, including
        // main and a thread named Olympic.
        assertTrue(message.contains("\"main\" prio="));
        assertTrue(message.contains("\"Olympic\" prio="));
        assertEquals("tag", errors.get(0).getExceptionMessage());
    }
}
