package com.taobao.monitor.olympic.plugins.bitmap;

import com.taobao.monitor.olympic.common.Violation;

/**
 * Violation for a bitmap far larger than the view that shows it; the caller sets the view's
 * position in the hierarchy as its stack trace.
 */
public class OverBitmapViolation extends Violation {

    public OverBitmapViolation(String message) {
        super(message);
    }
}
