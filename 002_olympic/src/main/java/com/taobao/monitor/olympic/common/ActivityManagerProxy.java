/*
 * Swaps the process's cached IActivityManager object for a dynamic proxy that intercepts its
 * calls. init reads the platform singleton: IActivityManagerSingleton from O onwards,
 * ActivityManagerNative.gDefault before that. It forces the singleton to create its instance, then
 * replaces mInstance with a Proxy whose handler is INSTANCE, which wraps the original. invoke
 * stops handleApplicationStrictModeViolation calls and hands their violation object to
 * ViolationSubject. Every other call is forwarded, and a TransactionTooLargeException is shown to
 * listeners before being rethrown. When installing fails, INSTANCE wraps null, so instance() does
 * not retry.
 */
package com.taobao.monitor.olympic.common;

import android.app.ActivityManager;
import android.os.Build;
import android.os.TransactionTooLargeException;
import android.util.Log;

import com.taobao.monitor.olympic.logger.Logger;
import com.taobao.monitor.olympic.plugins.strictmode.ViolationSubject;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityManagerProxy implements InvocationHandler {

    private static final String TAG = "ActivityManagerHook";

    /**
     * The original IActivityManager that non-intercepted calls are forwarded to; it is null when
     * the hook could not be installed.
     */
    private final Object real;
    /**
     * Copy-on-write, so listeners can be added while a failing call is iterating over them.
     */
    private final List<OnTransactionTooLargeExceptionListener> listeners = new CopyOnWriteArrayList<>();

    private static ActivityManagerProxy INSTANCE;

    private ActivityManagerProxy(Object real) {
        this.real = real;
    }


    private static void init(boolean async) {
        Log.d(TAG, "start Hook IActivityManager...");
        try {
            final Object gDefault;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                gDefault = ObjectInvoker.wrap(ActivityManager.class).get("IActivityManagerSingleton").toObject();
            } else {
                Class<?> activityManagerNativeCls = Class.forName("android.app.ActivityManagerNative");
                gDefault = ObjectInvoker.wrap(activityManagerNativeCls).get("gDefault").toObject();
            }
            final ObjectInvoker gDefaultInvoker = ObjectInvoker.wrap(gDefault);
            try {
                // Calling get() makes the singleton create its instance, so mInstance is populated
                // before it is read. A failure here is reported, but the install attempt
                // continues.
                gDefaultInvoker.invoke("get");
            } catch (Exception e) {
                Logger.throwException(e);
            }
            Object mInstance = gDefaultInvoker.get("mInstance").toObject();
            // A null mInstance is logged and stops the install: the proxy would have nothing to
            // forward to.
            if (mInstance == null) {
                Logger.e(TAG, "Hook IActivityManager failed", "mInstance == null");
                INSTANCE = new ActivityManagerProxy(null);
                return;
            }
            final Class<?> activityManagerClass = Class.forName("android.app.IActivityManager");
            // INSTANCE is assigned before the swap runs, so instance() returns it even while an
            // asynchronous swap is still pending. Until the swap happens, calls bypass the proxy.
            INSTANCE = new ActivityManagerProxy(mInstance);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Object instanceProxy = Proxy.newProxyInstance(ActivityManagerProxy.class.getClassLoader(), new Class[]{activityManagerClass}, INSTANCE);
                    gDefaultInvoker.set("mInstance", instanceProxy);
                    Logger.d(TAG, "Hook IActivityManager success");
                }
            };
            // With async the swap happens on a new thread and instance() returns at once;
            // otherwise the swap is complete before init returns.
            if (async) {
                new Thread(runnable).start();
            } else {
                runnable.run();
            }
        } catch (Exception e) {
            Logger.d(TAG, "Hook IActivityManager failed");
            INSTANCE = new ActivityManagerProxy(null);
            Logger.throwException(e);
        }
    }

    /**
     * Double-checked under the class lock, so only the first caller's async flag takes effect;
     * later flags are ignored.
     */
    public static ActivityManagerProxy instance(boolean async) {
        if (INSTANCE == null) {
            synchronized (ActivityManagerProxy.class) {
                if (INSTANCE == null) {
                    init(async);
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        final String methodName = method.getName();
        if (methodName.equals("handleApplicationStrictModeViolation")) {
            // Only calls with exactly three arguments and an Integer second argument report
            // args[2]. In every case null is returned without forwarding, so the system never
            // receives these calls.
            if (args != null && args.length == 3) {
                if (args[1] instanceof Integer) {
                    try {
                        ViolationSubject.instance().notifyViolation(args[2]);
                    } catch (Throwable throwable) {
                        Logger.throwException(throwable);
                    }
                }
            }
            return null;
        } else {
            try {
                return method.invoke(real, args);
            } catch (InvocationTargetException it) {
                // Method.invoke wraps the target's exception, so it is unwrapped and rethrown,
                // letting callers see the original exception type.
                Throwable throwable = it.getTargetException();
                // TransactionTooLargeException exists only from API 15. An exception thrown by a
                // listener is ignored, so the original is still rethrown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && throwable instanceof TransactionTooLargeException) {
                    for (OnTransactionTooLargeExceptionListener listener : listeners) {
                        try {
                            listener.onTransactionTooLargeException((TransactionTooLargeException) throwable, method, args);
                        } catch (Throwable ignored) {}
                    }
                }
                // 切记抛出真正的异常
                throw throwable;
            }
        }
    }

    public interface OnTransactionTooLargeExceptionListener {
        void onTransactionTooLargeException(TransactionTooLargeException e, Method method, Object[] args);
    }

    /**
     * A null listener is ignored. Adding the same listener twice makes it be notified twice.
     */
    public void addOnTransactionTooLargeExceptionListener(OnTransactionTooLargeExceptionListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }
}
