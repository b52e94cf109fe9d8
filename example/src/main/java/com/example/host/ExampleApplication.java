/*
 * When the application is created, it builds a params map and runs OlympicLauncher with it, then
 * initializes the remote-switch launcher. It then subscribes one BFSubject observer that forwards
 * every background and foreground change to a single AliHALifecycle instance.
 */
package com.example.host;

import android.app.Application;

import com.ali.alihadeviceevaluator.util.AliHALifecycle;
import com.taobao.monitor.olympic.OlympicLauncher;
import com.taobao.monitor.olympic.OlympicOrangeLauncher;
import com.taobao.monitor.olympic.common.BFSubject;

import java.util.HashMap;
import java.util.Map;

/**
 * The host app's part: starts the monitoring library, its remote switches, and hands the app's
 * foreground and background changes to the device evaluator.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Map<String, Object> params = new HashMap<>();
        // A fourth version part longer than three characters marks a build that is always sampled.
        params.put("appVersion", "1.0.0.20261215");
        new OlympicLauncher(this, params).run();
        new OlympicOrangeLauncher().init();

        // One instance receives every change; it is final so that the anonymous observer can
        // capture it.
        final AliHALifecycle lifecycle = new AliHALifecycle();
        BFSubject.instance().addObserver(new BFSubject.Observer() {
            @Override
            public void onBackground() {
                // BFSubject's callbacks carry no Activity, so null is passed to both lifecycle
                // methods.
                lifecycle.onBackground(null);
            }

            @Override
            public void onForeground() {
                lifecycle.onForeground(null);
            }
        });
    }
}
