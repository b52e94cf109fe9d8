package com.taobao.monitor.olympic.plugins.strictmode.tranfer;

import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.Transfer;

/**
 * The interface Violation info transfer.
 *
 */
public interface ViolationErrorTransfer extends Transfer<Object, ViolationError> {
}
