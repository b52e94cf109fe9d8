package com.taobao.monitor.olympic.plugins.preferences;

import com.taobao.monitor.olympic.common.Violation;

import java.util.Arrays;

/**
 * The type Bad shared preferences violation.
 *
 */
public class BadSharedPreferencesViolation extends Violation {

    /**
     * Number of leading stack frames removed from every violation of this type, including its
     * subclasses.
     */
    private static final int DEL_HOOK_CODE_LINE = 1;

    /**
     * Instantiates a new Bad shared preferences violation.
     *
     * @param message the message
     */
    public BadSharedPreferencesViolation(String message) {
        super(message);
        // Drops the top frame by shifting every later frame up one slot; the array is cut to the
        // shifted frames, and the trimmed trace is installed on this throwable.
        StackTraceElement[] stackTraceElements = getStackTrace();
        int length = stackTraceElements.length;
        System.arraycopy(stackTraceElements, DEL_HOOK_CODE_LINE, stackTraceElements, 0, length - DEL_HOOK_CODE_LINE);
        setStackTrace(Arrays.copyOf(stackTraceElements, length - DEL_HOOK_CODE_LINE));
    }
}
