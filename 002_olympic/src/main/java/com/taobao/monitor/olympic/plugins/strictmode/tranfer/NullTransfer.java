package com.taobao.monitor.olympic.plugins.strictmode.tranfer;

import com.taobao.monitor.olympic.ViolationError;

/**
 * Used below API 23, where there is nothing to convert: every input gives null, which
 * ViolationSubject drops.
 */
public class NullTransfer implements ViolationErrorTransfer {
    @Override
    public ViolationError transfer(Object obj) {
        return null;
    }
}
