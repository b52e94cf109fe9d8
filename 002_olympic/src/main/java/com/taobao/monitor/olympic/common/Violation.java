/*
 * Checked exception that takes a message and/or a cause. @Keep stops code shrinking from removing
 * or renaming it. Each constructor only forwards to Exception's.
 */
package com.taobao.monitor.olympic.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.Keep;

@Keep
public class Violation extends Exception {

    public Violation() {}

    public Violation(String message) {
        super(message);
    }

    public Violation(String message, Throwable cause) {
        super(message, cause);
    }

    public Violation(Throwable cause) {
        super(cause);
    }

    /**
     * Lets the caller turn off suppression and stack-trace capture; it is annotated for API level
     * N and later.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public Violation(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
