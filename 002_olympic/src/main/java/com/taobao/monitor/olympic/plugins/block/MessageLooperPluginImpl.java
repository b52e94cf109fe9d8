package com.taobao.monitor.olympic.plugins.block;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

import com.taobao.monitor.olympic.plugins.BasePlugin;

/**
 * Posts a MessageLooper to the main looper, so the main thread's later messages run through its
 * timed loop.
 */
@Keep
public class MessageLooperPluginImpl extends BasePlugin {

    @Override
    protected void onExecute() {
        new Handler(Looper.getMainLooper()).post(new MessageLooper());
    }

    @Override
    protected String getSimpleName() {
        return "MessageLooperPluginImpl";
    }
}
