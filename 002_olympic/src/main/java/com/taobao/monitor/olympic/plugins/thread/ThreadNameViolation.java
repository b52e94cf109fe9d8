/*
 * Violation for a thread that has no chosen name. Its constructor drops the three innermost stack
 * frames, so the recorded trace starts further out.
 */
package com.taobao.monitor.olympic.plugins.thread;

import com.taobao.monitor.olympic.common.Violation;

import java.util.Arrays;

public class ThreadNameViolation extends Violation {

    private static final int DEL_HOOK_CODE_LINE = 3;

    public ThreadNameViolation() {
        super("请给您的线程取个优雅的名字，好让HA-EMAS帮助您快速定位问题，在第一时间告知您，预防线上故障");

        StackTraceElement[] trace = getStackTrace();
        // Frames 3 to n-1 are shifted to the front and the array is then cut. For example, 10
        // frames become the 7 that began at old index 3.
        int length = trace.length - DEL_HOOK_CODE_LINE;
        System.arraycopy(trace, DEL_HOOK_CODE_LINE,
                trace, 0, length);
        setStackTrace(Arrays.copyOf(trace, length));
    }
}
