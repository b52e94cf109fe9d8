package com.taobao.monitor.olympic.plugins.bitmap;

import com.taobao.monitor.olympic.plugins.BasePlugin;

public class BitmapHolderPluginImpl extends BasePlugin {

    /**
     * Does nothing, so running it only records the class as executed.
     */
    @Override
    protected void onExecute() {
    }

    @Override
    protected String getSimpleName() {
        return "BitmapHolderPluginImpl";
    }
}
