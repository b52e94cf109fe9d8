/*
 * Registers activity lifecycle callbacks once. On the first pause of each activity class, it walks
 * that activity's view tree with an OverBitmapAnalyzer to report images much larger than their
 * views. Pages are keyed by class, so later pauses and other instances of the same activity are
 * not scanned again. The set lives in the single callbacks object and is never cleared.
 */
package com.taobao.monitor.olympic.plugins.bitmap;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.view.View;
import android.view.Window;

import com.taobao.monitor.olympic.OlympicPerformanceMode;
import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.plugins.BasePlugin;

import java.util.HashSet;

@Keep
public class OverBitmapPluginImpl extends BasePlugin {

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onExecute() {
        Context context = Global.instance().context();
        Application application = (Application) context;
        application.registerActivityLifecycleCallbacks(new AppLifeCycle());
    }

    @Override
    protected String getSimpleName() {
        return "OverBitmapPluginImpl";
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private class AppLifeCycle implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        /**
         * Activity classes already scanned; lifecycle callbacks run on the main thread, so only
         * that thread touches the set.
         */
        HashSet<Class<? extends Activity>> mSet = new HashSet<>();

        @Override
        public void onActivityPaused(Activity activity) {
            // When detection is off the class is not marked, so it can still be scanned on a later
            // pause once detection is enabled.
            if (!OlympicPerformanceMode.detectOverBitmapEnabled()) {
                return;
            }
            Class<? extends Activity> activityClass = activity.getClass();
            if (!mSet.contains(activityClass)) {
                Window window = activity.getWindow();
                if (window != null) {
                    View decorView = window.getDecorView();
                    String pageName = activityClass.getName();
                    Intent intent = activity.getIntent();
                    // The page URL is the intent's data string. It is null when the intent carries
                    // no data and empty when there is no intent.
                    String pageUrl = intent == null ? "" : intent.getDataString();
                    UiErgodic uiErgodic = new UiErgodicImpl(new OverBitmapAnalyzer(pageName,pageUrl));
                    uiErgodic.ergodic(decorView);
                }
                // The class is marked even when the window is null, so such an activity is never
                // scanned later.
                mSet.add(activityClass);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
