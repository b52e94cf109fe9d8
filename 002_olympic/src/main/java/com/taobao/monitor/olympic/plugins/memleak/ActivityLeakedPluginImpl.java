/*
 * Turns activity lifecycle events into memory-leak checks. Each destroyed activity is handed to
 * MemLeakedMode to be tracked later. When no started activity is left, which is when the app moves
 * to the background, a check pass over the tracked objects is queued. onExecute must run once for
 * any of this to happen. The started-activity counter lives in the single callback object
 * registered there.
 */
package com.taobao.monitor.olympic.plugins.memleak;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;

import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.plugins.BasePlugin;

/**
 * <br>Description: 监控Activity内存泄漏
 */
@Keep
public class ActivityLeakedPluginImpl extends BasePlugin {

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onExecute() {
        // The cast requires Global's context to be the Application instance; any other Context
        // type throws ClassCastException here, and no callbacks get registered.
        Application application = (Application) Global.instance().context();
        application.registerActivityLifecycleCallbacks(new AppLifeCycle());
    }

    @Override
    protected String getSimpleName() {
        return "ActivityLeakedPluginImpl";
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private class AppLifeCycle implements Application.ActivityLifecycleCallbacks {

        /**
         * Counts activities started and not yet stopped; it is read and written only from the
         * lifecycle callbacks below.
         */
        private int count = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            //empty
        }

        @Override
        public void onActivityStarted(Activity activity) {
            count++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            //empty
        }

        @Override
        public void onActivityPaused(Activity activity) {
            //empty
        }

        @Override
        public void onActivityStopped(Activity activity) {
            count--;
            // Clamping covers a stop without a matching start. For example, if an activity was
            // already started when the callbacks were registered, its stop takes the count from 0
            // to -1; the count is reset to 0 and a check still runs.
            if (count < 0) {
                count = 0;
            }

            if (count == 0) {
                MemLeakedMode.detectMemLeaked();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            //empty
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Destruction does not mean the activity has been collected, so only a weak,
            // timestamped record is queued here; a later background check decides whether it
            // outlived the keep-alive window.
            MemLeakedMode.delayDetectMemLeaked(activity);
        }
    }
}
