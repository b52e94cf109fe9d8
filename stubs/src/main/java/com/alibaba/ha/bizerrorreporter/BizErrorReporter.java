/*
 * Stand-in for the error-report client and its report server; not the real client. Each send
 * writes one line to the log instead of uploading.
 */
package com.alibaba.ha.bizerrorreporter;

import android.content.Context;
import android.util.Log;

import com.alibaba.ha.bizerrorreporter.module.BizErrorModule;

public class BizErrorReporter {

    private static final String TAG = "BizErrorReporter";
    private static final BizErrorReporter INSTANCE = new BizErrorReporter();

    private BizErrorReporter() {
    }

    public static BizErrorReporter getInstance() {
        return INSTANCE;
    }

    public void send(Context context, BizErrorModule module) {
        Object content = module.exceptionDetail != null ? module.exceptionDetail : module.throwable;
        Log.i(TAG, module.businessType + " " + module.aggregationType + " " + module.exceptionCode
                + " " + content);
    }
}
