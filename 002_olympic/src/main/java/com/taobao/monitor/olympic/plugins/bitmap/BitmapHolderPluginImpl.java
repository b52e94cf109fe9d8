/*
 * Registers activity lifecycle callbacks once. On every activity pause it walks that activity's
 * view tree with UiErgodicImpl and a HolderAnalyzer bound to the activity class name. Each hidden
 * view that still holds a bitmap becomes an HA_BIG_BITMAP ViolationError passed to
 * OlympicPerformanceMode.onHoldBitmap. Unlike the over-bitmap plugin, it rescans the same activity
 * on every pause.
 */
package com.taobao.monitor.olympic.plugins.bitmap;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.taobao.monitor.olympic.OlympicPerformanceMode;
import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.common.Violation;
import com.taobao.monitor.olympic.common.ViolationType;
import com.taobao.monitor.olympic.plugins.BasePlugin;

/**
 * On each Activity pause, reports every view that holds a bitmap-backed drawable (background or
 * ImageView src) while it is not shown.
 */
public class BitmapHolderPluginImpl extends BasePlugin {

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onExecute() {
        // The global context must be the Application object or the cast throws; BasePlugin
        // swallows that and still records the class, so registration is not retried.
        Application application = (Application) Global.instance().context();
        application.registerActivityLifecycleCallbacks(new AppLifeCycle());
    }

    @Override
    protected String getSimpleName() {
        return "BitmapHolderPluginImpl";
    }

    /**
     * Reports a view that is not shown but holds a bitmap, as HA_BIG_BITMAP.
     */
    private static class HolderAnalyzer implements UiAnalyzer {
        private final String mPageName;

        HolderAnalyzer(String pageName) {
            mPageName = pageName;
        }

        @Override
        public void analysis(View view) {
            // isShown is false when this view or any ancestor is not visible, or when the view is
            // not attached to a window.
            if (view.isShown()) {
                return;
            }
            Drawable drawable = OverBitmapAnalyzer.getRealDrawable(view.getBackground());
            // The src is checked only when the background holds no bitmap, so each view yields at
            // most one report.
            if (!OverBitmapAnalyzer.hasBitmap(drawable) && view instanceof ImageView) {
                drawable = OverBitmapAnalyzer.getRealDrawable(((ImageView) view).getDrawable());
            }
            // hasBitmap is false for null, so a view with neither drawable is skipped here.
            if (OverBitmapAnalyzer.hasBitmap(drawable)) {
                String viewId = OverBitmapAnalyzer.viewId(view);
                Violation violation = new Violation("Bitmap held but not shown, "
                        + drawable.getClass().getSimpleName() + " viewId:" + viewId);
                // The stack is the view's parent chain, so the report shows where in the layout
                // the view sits.
                violation.setStackTrace(OverBitmapAnalyzer.view2Stack(view));
                ViolationError.Builder builder = new ViolationError.Builder(ViolationType.HA_BIG_BITMAP);
                builder.setMessage(mPageName);
                builder.setThrowable(violation);
                builder.setExceptionMessage(mPageName + "_viewId:" + viewId);
                OlympicPerformanceMode.onHoldBitmap(builder.build());
            }
        }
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

        @Override
        public void onActivityPaused(Activity activity) {
            // Read on each pause, so turning detection off takes effect without unregistering the
            // callbacks.
            if (!OlympicPerformanceMode.detectHoldBitmapEnabled()) {
                return;
            }
            Window window = activity.getWindow();
            if (window != null) {
                String pageName = activity.getClass().getName();
                // A new walker and analyzer are built per pause; they share no state between
                // walks.
                new UiErgodicImpl(new HolderAnalyzer(pageName)).ergodic(window.getDecorView());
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
