package com.ali.alihadeviceevaluator;

import android.util.Log;

/**
 * Process-wide device evaluator state: whether the app is in the background, as told by
 * AliHALifecycle. Each change is logged.
 */
public class AliHAHardware {

    private static final String TAG = "AliHAHardware";

    private volatile boolean mIsBackground = false;

    private AliHAHardware() {
    }

    private static class Holder {
        private static final AliHAHardware INSTANCE = new AliHAHardware();
    }

    public static AliHAHardware getInstance() {
        return Holder.INSTANCE;
    }

    public void onAppBackGround() {
        mIsBackground = true;
        Log.d(TAG, "app background: " + mIsBackground);
    }

    public void onAppForeGround() {
        mIsBackground = false;
        Log.d(TAG, "app background: " + mIsBackground);
    }
}
