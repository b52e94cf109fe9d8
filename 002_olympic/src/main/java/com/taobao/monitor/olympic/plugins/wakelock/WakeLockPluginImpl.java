/*
 * Plugin that installs the PowerManager hook when the base plugin runs it. It reports a fixed
 * simple name.
 */
package com.taobao.monitor.olympic.plugins.wakelock;

import android.support.annotation.Keep;

import com.taobao.monitor.olympic.plugins.BasePlugin;

@Keep
public class WakeLockPluginImpl extends BasePlugin {

    @Override
    protected void onExecute() {
        new PowerManagerHook().start();
    }

    @Override
    protected String getSimpleName() {
        return "WakeLockPluginImpl";
    }
}
