/*
 * Forwards app lifecycle transitions to the shared AliHAHardware singleton, telling it when the
 * app moves to the background or returns to the foreground.
 */
package com.ali.alihadeviceevaluator.util;

import android.app.Activity;

import com.ali.alihadeviceevaluator.AliHAHardware;
import com.alibaba.ha.protocol.lifecycle.LifecycleObserver;

public class AliHALifecycle implements LifecycleObserver {

    @Override
    public void onBackground(Activity activity) {
        AliHAHardware.getInstance().onAppBackGround();
    }

    @Override
    public void onForeground(Activity activity) {
        AliHAHardware.getInstance().onAppForeGround();
    }
}
