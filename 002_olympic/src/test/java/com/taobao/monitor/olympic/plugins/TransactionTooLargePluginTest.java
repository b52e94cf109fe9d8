/*
 * Tests TransactionTooLargePlugin under Robolectric by planting a fake activity-manager service in
 * the mInstance field of ActivityManager's IActivityManagerSingleton. Each test then runs the
 * plugin and inspects whatever it leaves in that field. The fake records every method name it
 * receives and fails activityStopped with a TransactionTooLargeException. The first test expects
 * the installed proxy to rethrow that exception with a cause describing the stopped activity's
 * state. It also expects strict-mode reports to go to ViolationSubject's executor and not to the
 * fake. The second test expects nothing to be installed when no service exists.
 */
package com.taobao.monitor.olympic.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.ActivityManager;
import android.app.IActivityClientController;
import android.app.IActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.StrictMode;
import android.os.TransactionTooLargeException;
import android.os.strictmode.DiskReadViolation;
import android.os.strictmode.Violation;

import com.taobao.monitor.olympic.ViolationRecorder;
import com.taobao.monitor.olympic.common.ActivityManagerProxy;
import com.taobao.monitor.olympic.plugins.critical.TransactionTooLargePlugin;
import com.taobao.monitor.olympic.plugins.strictmode.ViolationSubject;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class TransactionTooLargePluginTest {

    @Test
    public void tooLargeActivityStoppedGetsItsStateAsCauseAndStrictModeReportsSkipTheService() throws Throwable {
        ViolationRecorder.reset();
        // Counts every call that reaches the fake; the final size check of 1 shows that only
        // activityStopped got through the plugin's proxy.
        final List<String> serviceCalls = new ArrayList<>();
        // activityStopped belongs to IActivityManager up to API 28, where the plugin runs.
        Object real = Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class[]{IActivityManager.class, IActivityClientController.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        serviceCalls.add(method.getName());
                        // Failing here makes the call break the way an oversized binder
                        // transaction does, so the test can check what the plugin adds before
                        // rethrowing.
                        if (method.getName().equals("activityStopped")) {
                            throw new TransactionTooLargeException("data parcel size 2000000 bytes");
                        }
                        // Null suffices for every other method, because no call made in this test
                        // uses a return value.
                        return null;
                    }
                });
        // Reads the static singleton object; its mInstance is the cached service that the plugin
        // reads and then replaces.
        ObjectInvoker singleton = ObjectInvoker.wrap(ActivityManager.class).get("IActivityManagerSingleton");
        singleton.set("mInstance", real);
        // Clears the static ActivityManagerProxy.INSTANCE so that a proxy built by an earlier test
        // in the same JVM does not carry into this one.
        ObjectInvoker.wrap(ActivityManagerProxy.class).set("INSTANCE", null);

        new TransactionTooLargePlugin().execute();
        Object installed = singleton.get("mInstance").toObject();
        // Proxy.getInvocationHandler throws IllegalArgumentException for an object that is not a
        // dynamic proxy, so this line also checks that the plugin installed one.
        InvocationHandler handler = Proxy.getInvocationHandler(installed);
        // The Method is taken from IActivityClientController with the four-argument signature
        // (token, state, persistent state, description), matching the second interface the fake
        // implements.
        Method activityStopped = IActivityClientController.class.getMethod("activityStopped",
                IBinder.class, Bundle.class, PersistableBundle.class, CharSequence.class);
        Bundle state = new Bundle();
        state.putString("key", "value");
        try {
            // Arguments are a null token, a bundle holding "key", a null persistent state and the
            // description "description"; the expected cause message then starts
            // "description\nbundle:" and mentions "key".
            handler.invoke(installed, activityStopped, new Object[]{null, state, null, "description"});
            // Reached only if the exception was swallowed; the plugin must rethrow it.
            fail();
        } catch (TransactionTooLargeException e) {
            // A missing cause gives a NullPointerException here, which also fails the test.
            String cause = e.getCause().getMessage();
            assertTrue(cause, cause.startsWith("description\nbundle:") && cause.contains("key"));
        }

        // Collects runnables instead of running them, so the test can count deliveries without
        // running any observer.
        final List<Runnable> delivered = new ArrayList<>();
        ViolationSubject.instance().setExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                delivered.add(command);
            }
        });
        // ViolationInfo is built by reflection through its (Violation, int) constructor, with a
        // disk-read violation and policy 0.
        StrictMode.ViolationInfo info = ReflectionHelpers.callConstructor(StrictMode.ViolationInfo.class,
                ClassParameter.from(Violation.class, new DiskReadViolation()), ClassParameter.from(int.class, 0));
        ((IActivityManager) installed).handleApplicationStrictModeViolation(null, 0, info);

        // Exactly one queued delivery shows the violation was routed to ViolationSubject.
        assertEquals(1, delivered.size());
        // Still only activityStopped on record, so the strict-mode report never reached the fake
        // service.
        assertEquals(1, serviceCalls.size());
    }

    @Test
    public void noProxyIsInstalledWhenTheSingletonHasNoService() {
        ViolationRecorder.reset();
        // With the activity service unavailable and mInstance null, the plugin has no service to
        // wrap, and the test expects the field to stay null.
        ShadowServiceManager.setServiceAvailability(Context.ACTIVITY_SERVICE, false);
        ObjectInvoker singleton = ObjectInvoker.wrap(ActivityManager.class).get("IActivityManagerSingleton");
        singleton.set("mInstance", null);
        ObjectInvoker.wrap(ActivityManagerProxy.class).set("INSTANCE", null);

        new TransactionTooLargePlugin().execute();

        assertNull(singleton.get("mInstance").toObject());
    }
}
