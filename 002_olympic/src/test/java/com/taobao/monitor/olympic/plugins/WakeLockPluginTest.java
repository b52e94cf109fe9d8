/*
 * Tests WakeLockPluginImpl by putting a recording fake IPowerManager into PowerManager's mService
 * field, running the plugin, and then calling the object it leaves there, as a real wake lock
 * would. The test expects both calls to reach the fake in order and the return value to pass back.
 * Only acquireWakeLock should be recorded, as one HA_CPU_OVER_OCCUPY error whose WakeLockViolation
 * carries the lock's tag as its message.
 */
package com.taobao.monitor.olympic.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IPowerManager;
import android.os.PowerManager;

import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.ViolationRecorder;
import com.taobao.monitor.olympic.plugins.wakelock.WakeLockPluginImpl;
import com.taobao.monitor.olympic.plugins.wakelock.WakeLockViolation;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WakeLockPluginTest {

    @Test
    public void acquireWakeLockIsPassedOnAndReportedWithItsTag() throws Exception {
        ViolationRecorder recorder = ViolationRecorder.reset();
        final List<String> received = new ArrayList<>();
        Object original = Proxy.newProxyInstance(IPowerManager.class.getClassLoader(),
                new Class[]{IPowerManager.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        received.add(method.getName());
                        // isInteractive must return a Boolean: a null for a boolean method makes
                        // the dynamic proxy throw NullPointerException on unboxing, and the true
                        // value lets the test see a return value travel back through the plugin's
                        // wrapper.
                        return method.getName().equals("isInteractive") ? Boolean.TRUE : null;
                    }
                });
        PowerManager powerManager = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        // Writes the private mService field by reflection, so the plugin finds the fake where it
        // reads the real service.
        ObjectInvoker.wrap(powerManager).set("mService", original);

        new WakeLockPluginImpl().execute();
        // What WakeLock.acquire does on a device.
        IPowerManager service = ObjectInvoker.wrap(powerManager).get("mService").toObject();
        // The third argument, "app:sync", is the tag the recorded violation is expected to carry.
        service.acquireWakeLock(new Binder(), PowerManager.PARTIAL_WAKE_LOCK, "app:sync", "pkg", null, null, 0, null);
        assertTrue(service.isInteractive());

        // Two calls, not more, show that the wrapper forwards each call exactly once.
        assertEquals(2, received.size());
        assertEquals("acquireWakeLock", received.get(0));
        List<ViolationError> errors = recorder.ofType("HA_CPU_OVER_OCCUPY");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getThrowable() instanceof WakeLockViolation);
        assertEquals("app:sync", errors.get(0).getThrowable().getMessage());
        // Exactly one recorded error shows that isInteractive produced no report.
        assertEquals(1, recorder.errors.size());
    }
}
