/*
 * Describes a class that still has several live instances. The message carries the class and its
 * instance count. The stack trace is replaced by one synthetic frame built from the class's
 * package, "detectMemLeaked" and the class's simple name.
 */
package com.taobao.monitor.olympic.plugins.memleak;

import com.taobao.monitor.olympic.common.Violation;

/**
 * <br>Description: 多个实例引用信息
 */
public class InstanceCountViolation extends Violation {

    public InstanceCountViolation(
            Class<?> klass, int instances) {
        //instances 实例数
        //klass 类
        super(klass.toString() + "; instances=" + instances);

        final StackTraceElement[] FAKE_STACK = {
                new StackTraceElement(klass.getPackage().getName(),
                        "detectMemLeaked",
                        klass.getSimpleName(), 1)
        };

        setStackTrace(FAKE_STACK);
    }
}
