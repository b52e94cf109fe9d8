/*
 * Process-wide singleton that holds the Application context, a lazily started background Handler,
 * an Executor that posts to it, and the class name of the activity started most recently.
 * setContext must run first, because context() returns null until then and initAppLifecycle casts
 * the stored context. The lifecycle callbacks count activities that have started and not yet
 * stopped. They fire BFSubject's foreground notice when the count goes from 0 to 1 and its
 * background notice when it drops back to 0. These calls come on the main thread, which satisfies
 * BFSubject's thread check.
 */
package com.taobao.monitor.olympic.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.taobao.monitor.olympic.utils.DebugUtils;

import java.util.concurrent.Executor;

public class Global {
    private final Object mHandlerLock = new Object();
    private final InnerExecutor mExecutor = new InnerExecutor();

    private Context mContext;
    private Handler mHandler;
    private String mCurrentPageName;

    private Global() {}

    private static class Holder {
        final static Global INSTANCE = new Global();
    }

    public static Global instance() {
        return Holder.INSTANCE;
    }

    public Context context() {
        return mContext;
    }

    public void setContext(Context context) {
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Context must be 'Application' type");
        }
        this.mContext = context;
    }

    public void initAppLifecycle() {
        ((Application) mContext).registerActivityLifecycleCallbacks(new AppLifeCycle());
    }

    /**
     * The first call starts the "Olympic" HandlerThread. The double check under mHandlerLock
     * ensures only one such thread is started.
     */
    public Handler handler() {
        if (mHandler == null) {
            synchronized (mHandlerLock) {
                if (mHandler == null) {
                    HandlerThread handlerThread = new HandlerThread("Olympic");
                    handlerThread.start();
                    mHandler = new Handler(handlerThread.getLooper());
                }
            }
        }
        return mHandler;
    }

    public Executor executor() {
        return mExecutor;
    }

    public String getCurrentPageName() {
        return mCurrentPageName;
    }

    /**
     * Null, or the handler already in use, is ignored. A replacement redirects later handler() and
     * executor() work.
     */
    public void setHandler(Handler handler) {
        if (mHandler != handler && handler != null) {
            mHandler = handler;
        }
    }

    private class AppLifeCycle implements Application.ActivityLifecycleCallbacks {

        /**
         * Number of activities started and not yet stopped. For example, starting A sets it to 1
         * and goes foreground, starting B sets 2, stopping A sets 1, and stopping B sets 0 and
         * goes background.
         */
        private int count = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Updated on every start, so it names the activity started last.
            mCurrentPageName = activity.getClass().getName();
            if (count == 0) {
                BFSubject.instance().notifyForeground();
            }
            ++count;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            --count;
            if (count == 0) {
                BFSubject.instance().notifyBackground();
            }
            // A stop without a matching start would leave the count negative. It is reset to 0,
            // and debuggable builds throw instead.
            if (count < 0) {
                count = 0;
                if (DebugUtils.isDebuggable()) {
                    throw new IllegalStateException();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    private class InnerExecutor implements Executor {

        @Override
        public void execute(Runnable command) {
            // Commands run one at a time on the handler's thread, in the order they were posted.
            handler().post(command);
        }
    }
}
