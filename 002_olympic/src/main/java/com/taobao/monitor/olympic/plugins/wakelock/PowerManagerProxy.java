package com.taobao.monitor.olympic.plugins.wakelock;

import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.ViolationType;
import com.taobao.monitor.olympic.plugins.strictmode.ViolationSubject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Handler for a dynamic proxy of android.os.IPowerManager. Every call goes to the original
 * service; acquireWakeLock is also reported with the wake lock's tag.
 */
public class PowerManagerProxy implements InvocationHandler {

    private final Object original;

    public PowerManagerProxy(Object original) {
        this.original = original;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if ("acquireWakeLock".equals(method.getName())) {
            // The violation is built here, so the frame it drops is this method's.
            ViolationError.Builder builder = new ViolationError.Builder(ViolationType.HA_CPU_OVER_OCCUPY);
            builder.setThrowable(new WakeLockViolation(tagOf(args)));
            ViolationSubject.instance().notifyViolation(builder.build());
        }
        try {
            return method.invoke(original, args);
        } catch (InvocationTargetException it) {
            // The original's own exception, as callers would see it without the proxy.
            throw it.getTargetException();
        }
    }

    /**
     * The wake lock's tag is the call's first String argument.
     */
    private static String tagOf(Object[] args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof String) {
                    return (String) arg;
                }
            }
        }
        return null;
    }
}
