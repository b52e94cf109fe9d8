package com.taobao.monitor.olympic.plugins.memleak;

import com.taobao.monitor.olympic.common.Violation;

/**
 * <br>Description: 同一Context多次注册同类广播
 */
public class MultiReceiverViolation extends Violation {

    public MultiReceiverViolation(String message, Throwable cause) {
        super(message, cause);
    }
}
