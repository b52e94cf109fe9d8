/*
 * Exception for a main-thread message that ran too long, carrying the message text and a stack; a
 * null stack is replaced by a fixed one-frame placeholder.
 */
package com.taobao.monitor.olympic.plugins.block;

import com.taobao.monitor.olympic.common.Violation;

public class LongCostMessageViolation extends Violation{

    private static final StackTraceElement[] EMPTY = {new StackTraceElement(
            "MessageQueue", "callback", "target", 0)};

    public LongCostMessageViolation(String message, StackTraceElement[] stackTraceElements) {
        super(message);
        if (stackTraceElements == null) {
            stackTraceElements = EMPTY;
        }
        setStackTrace(stackTraceElements);
    }
}
