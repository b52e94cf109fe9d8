package com.taobao.monitor.olympic.plugins.memleak;

import com.taobao.monitor.olympic.common.Violation;

/**
 * <br>Description: 同一Context多次绑定同类服务
 */
public class MultiServiceViolation extends Violation {

    public MultiServiceViolation(String message, Throwable cause) {
        super(message, cause);
    }
}
