/*
 * Gives a TransactionTooLargeException, raised by the activity manager's activityStopped call, a
 * readable cause. The listener acts only on that method name with exactly four arguments. It takes
 * the saved state, persistent state and description from argument positions one to three and sets
 * a cause whose message lists them.
 */
package com.taobao.monitor.olympic.plugins.critical;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.TransactionTooLargeException;

import com.taobao.monitor.olympic.common.ActivityManagerProxy;

import java.lang.reflect.Method;

public class TransactionTooLargePlugin implements CriticalPlugin {

    @Override
    public void execute() {
        ActivityManagerProxy.instance(false).addOnTransactionTooLargeExceptionListener(new ActivityManagerProxy.OnTransactionTooLargeExceptionListener() {
            @Override
            public void onTransactionTooLargeException(TransactionTooLargeException e, Method method, Object[] args) {
                String methodName = method.getName();
                // The casts assume the four-argument layout; any other method or argument count
                // leaves the exception unchanged.
                if ("activityStopped".equals(methodName) && args.length == 4) {
                    Bundle state = cast(args[1]);
                    PersistableBundle persistentState = cast(args[2]);
                    CharSequence description = cast(args[3]);
                    injectCause2Exception(e, state, persistentState, description);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private <T, ANY> T cast(ANY object) {
        return (T) object;
    }

    private Throwable createCause(Bundle state, PersistableBundle persistentState, CharSequence description) {
        // The message starts with the description, or the text null, then adds one line for each
        // bundle that is present.
        StringBuilder stringBuilder = new StringBuilder(null == description ? "null" : description);
        stringBuilder.append("\n");
        if (null != state) {
            stringBuilder.append("bundle:").append(state.toString()).append("\n");
        }
        if (null != persistentState) {
            stringBuilder.append("persistableBundle:").append(persistentState.toString()).append("\n");
        }
        return new Throwable(stringBuilder.toString());
    }

    private void injectCause2Exception(TransactionTooLargeException e, Bundle state, PersistableBundle persistentState, CharSequence description) {
        // initCause throws IllegalStateException if the exception already has a cause, so this
        // works only on an exception without one.
        e.initCause(createCause(state, persistentState, description));
    }

}
