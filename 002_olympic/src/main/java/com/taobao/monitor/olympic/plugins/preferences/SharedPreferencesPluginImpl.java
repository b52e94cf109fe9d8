/*
 * Plugin entry point that starts the shared-preferences hook on the global context when executed.
 * That context must be an Application instance, or the cast throws ClassCastException.
 */
package com.taobao.monitor.olympic.plugins.preferences;

import android.app.Application;
import android.support.annotation.Keep;

import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.plugins.BasePlugin;

/**
 * The type Shared preferences plugin.
 *
 */
@Keep
public class SharedPreferencesPluginImpl extends BasePlugin {

    @Override
    protected void onExecute() {
        new SharedPreferencesHook().startHook((Application) Global.instance().context());
    }

    @Override
    protected String getSimpleName() {
        return "SharedPreferencesPluginImpl";
    }
}
