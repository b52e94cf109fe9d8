/*
 * Violation that carries a message from the caller. Its constructor removes the single innermost
 * frame from the recorded stack trace.
 */
package com.taobao.monitor.olympic.plugins.wakelock;

import com.taobao.monitor.olympic.common.Violation;

import java.util.Arrays;

public class WakeLockViolation extends Violation {

    private static final int DEL_HOOK_CODE_LINE = 1;

    public WakeLockViolation(String message) {
        super(message);

        StackTraceElement[] trace = getStackTrace();
        // Only one frame is dropped. For example, a 5-frame trace keeps the four frames that began
        // at index 1.
        int length = trace.length - DEL_HOOK_CODE_LINE;
        System.arraycopy(trace, DEL_HOOK_CODE_LINE,
                trace, 0, length);
        setStackTrace(Arrays.copyOf(trace, length));
    }
}
