/*
 * Stands in for an activity's base context so that SharedPreferences obtained through it come back
 * wrapped in a SharedPreferencesWrapper, while every other Context call falls through to the
 * wrapped base. The host context is only used to tag each wrapper with whether it is the
 * Application and with its class's simple name.
 */
package com.taobao.monitor.olympic.plugins.preferences;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

/**
 * The type Context wrapper proxy.
 *
 */
public class ContextWrapperProxy extends ContextWrapper {
    private static final String TAG = "ContextHook";
    private final Context real;
    private final Context host;

    /**
     * Instantiates a new Context wrapper proxy.
     *
     * @param base the base
     * @param host the host
     */
    public ContextWrapperProxy(Context base, Context host) {
        super(base);
        this.real = base;
        this.host = host;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return new SharedPreferencesWrapper(
                real.getSharedPreferences(name, mode),
                host instanceof Application,
                host.getClass().getSimpleName()
        );
    }

    /**
     * Walks down through nested ContextWrapper layers and returns the innermost non-wrapper
     * context, not just the immediate base.
     */
    @Override
    public Context getBaseContext() {
        Context baseContext = real;
        while (baseContext instanceof ContextWrapper) {
            baseContext = ((ContextWrapper) baseContext).getBaseContext();
        }
        return baseContext;
    }
}
