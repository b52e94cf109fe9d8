/*
 * Installs the shared-preferences monitor by registering activity lifecycle callbacks on the
 * application. When either detection switch is on, each activity created afterwards has its base
 * context swapped for a ContextWrapperProxy built from the old base and the activity itself. The
 * activity's getSharedPreferences calls then pass through that proxy. Activities created before
 * startHook runs are left untouched, and only the creation callback does any work.
 */
package com.taobao.monitor.olympic.plugins.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.taobao.monitor.olympic.OlympicPerformanceMode;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

/**
 * The type Shared preferences hook.
 *
 */
public class SharedPreferencesHook {
    /**
     * Start hook.
     *
     * @param application the application
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void startHook(Application application) {
        // Each call registers a new callback set, so calling this twice makes every later activity
        // wrapped twice, the second proxy wrapping the first.
        application.registerActivityLifecycleCallbacks(createLifecycle());
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private Application.ActivityLifecycleCallbacks createLifecycle() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Checked for each activity, so changing either switch only affects activities
                // created afterwards.
                if (!OlympicPerformanceMode.detectBadSharedPreferencesHostEnabled()
                        && !OlympicPerformanceMode.detectBadSharedPreferencesActionEnabled()){
                    return;
                }
                try {
                    // Reads the activity's current mBase through ObjectInvoker and replaces it
                    // with a proxy around it. Any failure in reading or writing is printed, and
                    // the activity keeps the base it had.
                    ObjectInvoker invoker = ObjectInvoker.wrap(activity);
                    Context real = invoker.get("mBase").toObject();
                    invoker.set("mBase",new ContextWrapperProxy(real,activity));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        };
    }
}
