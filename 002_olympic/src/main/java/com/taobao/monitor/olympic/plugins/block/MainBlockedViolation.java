package com.taobao.monitor.olympic.plugins.block;

import com.taobao.monitor.olympic.common.Violation;

/**
 * Fixed-message violation; the caller replaces its stack trace with the main thread's stack.
 */
public class MainBlockedViolation extends Violation {

    public MainBlockedViolation(){
        super("Main thread blocked");
    }

}
