/*
 * Chooses the converter for the running SDK once, at class load: API 28 and above use
 * ViolationInfoTransfer28, API 23 through 27 use ViolationInfoTransfer23, and older releases use a
 * NullTransfer. Every transfer call delegates to that choice.
 */
package com.taobao.monitor.olympic.plugins.strictmode.tranfer;

import android.os.Build;

import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.Transfer;

/**
 * The type Violation info transfer proxy.
 *
 */
public class TransferProxy implements ViolationErrorTransfer {

    private static Transfer<Object, ViolationError> sTransfer;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            sTransfer = new ViolationInfoTransfer28();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sTransfer = new ViolationInfoTransfer23();
        } else {
            sTransfer = new NullTransfer();
        }
    }

    @Override
    public ViolationError transfer(Object obj) {
        return sTransfer.transfer(obj);
    }
}
