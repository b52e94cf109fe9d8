/*
 * Tests the memory-leak detectors, whose checks run when the app goes to the background. The first
 * test keeps two destroyed LeakActivity instances reachable and moves the clock just past 300000
 * ms. It expects one report counting both, and no report for an instance the garbage collector has
 * freed. The second test registers a receiver twice and binds a service twice from one activity
 * through LoadedApk. It expects one report each on stop, carrying the registering stack.
 */
package com.taobao.monitor.olympic.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.taobao.monitor.olympic.OlympicPerformanceCompat;
import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.ViolationRecorder;
import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.plugins.memleak.InstanceCountViolation;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemLeakPluginsTest {

    /**
     * Destroyed activities the test keeps reachable.
     */
    private final List<Activity> mKept = new ArrayList<>();

    public static class LeakActivity extends Activity {
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public static class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Starts and stops one Activity, so the app goes to the foreground and back.
     */
    private static void foregroundThenBackground() {
        // Starting and then stopping the only activity moves the app to the foreground and back.
        // The worker is drained so the background check runs.
        Robolectric.buildActivity(Activity.class).setup().pause().stop();
        ViolationRecorder.idleWorker();
    }

    private static WeakReference<LeakActivity> destroyedActivity() {
        ActivityController<LeakActivity> controller = Robolectric.buildActivity(LeakActivity.class);
        // The worker is drained after destroy so that whatever runs on Global's handler thread for
        // the destroy has run. Only a weak reference is returned, so the caller decides whether
        // the instance stays reachable.
        controller.setup().pause().stop().destroy();
        ViolationRecorder.idleWorker();
        return new WeakReference<>(controller.get());
    }

    @Test
    public void twoReachableDestroyedActivitiesAreReportedAndACollectedOneIsNot() {
        ViolationRecorder recorder = ViolationRecorder.reset();
        OlympicPerformanceCompat.setPerformancePolicy(
                new OlympicPerformanceCompat.Policy.Builder().detectActivityLeaked().build());
        mKept.add(destroyedActivity().get());
        mKept.add(destroyedActivity().get());
        // Moves the simulated clock 300001 ms forward, just past 300000, so both destroyed entries
        // are overdue at the next background check.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 300001);

        // Each background check judges the oldest overdue entry.
        foregroundThenBackground();
        foregroundThenBackground();

        List<ViolationError> errors = recorder.ofType("HA_MEM_LEAK");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getThrowable() instanceof InstanceCountViolation);
        // Both reachable instances are of one class and are counted together, so the report shows
        // instances=2.
        assertTrue(errors.get(0).getThrowable().getMessage().endsWith(LeakActivity.class.getName() + "; instances=2"));

        WeakReference<LeakActivity> collected = destroyedActivity();
        // gc is only a hint, so it is called up to 20 times until the weak reference clears.
        for (int i = 0; i < 20 && collected.get() != null; i++) {
            Runtime.getRuntime().gc();
        }
        assertNull(collected.get());
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 300001);
        foregroundThenBackground();
        // The collected instance adds no report, so the count stays at the earlier one.
        assertEquals(1, recorder.ofType("HA_MEM_LEAK").size());
    }

    @Test
    public void receiverRegisteredTwiceAndServiceBoundTwiceAreReportedInTheBackground() {
        ViolationRecorder recorder = ViolationRecorder.reset();
        // Needed so that stopping the activity sends the background notification that triggers
        // these checks.
        Global.instance().initAppLifecycle();
        OlympicPerformanceCompat.setPerformancePolicy(new OlympicPerformanceCompat.Policy.Builder()
                .detectMultiRegisterReceiver().detectMultiBindService().build());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();

        // What registerReceiver and bindService do in LoadedApk on a device.
        ObjectInvoker loadedApk = ObjectInvoker.wrap(RuntimeEnvironment.getApplication()).get("mLoadedApk");
        Handler handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < 2; i++) {
            // A new Receiver and a new Connection each time, but the same class and the same
            // activity context, so each pair counts as 2 instances.
            loadedApk.invoke("getReceiverDispatcher", new Receiver(), activity, handler, null, true);
            loadedApk.invoke("getServiceDispatcher", new Connection(), activity, handler, 0L);
        }
        controller.pause().stop();
        ViolationRecorder.idleWorker();

        List<ViolationError> errors = recorder.ofType("HA_MEM_LEAK");
        assertEquals(2, errors.size());
        for (ViolationError error : errors) {
            String message = error.getMessage();
            // The message names the context class, which is plain android.app.Activity here,
            // followed by the receiver or connection class.
            assertTrue(message, message.startsWith("Register instances=2 android.app.Activity/" + Receiver.class.getName())
                    || message.startsWith("Bind instances=2 android.app.Activity/" + Connection.class.getName()));
            assertNotNull(error.getThrowable().getCause());
            // The stack points at the registration call site, so it contains the start of this
            // test's method name.
            assertTrue(stackNames(error.getThrowable()).contains("receiverRegisteredTwiceAndServiceBoundTwice"));
        }
    }

    private static String stackNames(Throwable throwable) {
        StringBuilder names = new StringBuilder();
        for (StackTraceElement element : throwable.getStackTrace()) {
            names.append(element.getMethodName()).append(' ');
        }
        return names.toString();
    }
}
