/*
 * Polls the main looper's queue head once a second on the global work handler, and reports a block
 * when two polls in a row see the same due message. run posts itself again only while the app is
 * in the foreground. The inner lifecycle callback counts started activities: it stops polling when
 * the count falls to zero and restarts it when the count returns to one. A report takes the main
 * thread's stack and is dropped if the thread is idle-polling or drawing a frame. Otherwise it
 * goes to OlympicPerformanceMode, tagged with the last started activity's class name.
 */
package com.taobao.monitor.olympic.plugins.block;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

import com.taobao.monitor.olympic.OlympicPerformanceMode;
import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.common.ViolationType;
import com.taobao.monitor.olympic.plugins.BasePlugin;

@Keep
public class MainBlockedPluginImpl extends BasePlugin implements Runnable {

    private static final long INTERVAL = 1000;

    private Handler mWorkHandler = Global.instance().handler();

    /**
     * Key seen at the previous poll; starting from the idle marker means the first poll only
     * records a key and never reports.
     */
    private String mLastMessageHashCode = MessageQueueProxy.NULL_MESSAGE_HASH_CODE;

    private String currentPageName = "";

    private boolean isBackGround = false;

    @Override
    public void run() {
        if (OlympicPerformanceMode.detectMainThreadBlockedEnabled()) {
            mainThreadCheck();
        }
        // In the background no new post is made, so polling stays stopped until onActivityStarted
        // posts again.
        if (!isBackGround) {
            mWorkHandler.postDelayed(this, INTERVAL);
        }
    }

    /**
     * Key of the last reported message, so one long message is reported once however many polls it
     * spans.
     */
    private String lastSendMessageHashCode = MessageQueueProxy.NULL_MESSAGE_HASH_CODE;

    /**
     * 主线程卡顿检测的手段是检测Message的hashcode是否一直为同一个，
     * 如果是，说明主线程执行一个Message花了很长的执行，需要打印主线程堆栈才进行判断
     */
    private void mainThreadCheck() {
        String currentMessageHashCode = MessageQueueProxy.messageHashCode();
        // Example: polls at t and t+1000 both return key k, which is neither the idle marker nor
        // the last reported key, so one report is sent; a different key just becomes the new
        // baseline.
        if (mLastMessageHashCode.equals(currentMessageHashCode) && !mLastMessageHashCode.equals(MessageQueueProxy.NULL_MESSAGE_HASH_CODE)) {
            if (!lastSendMessageHashCode.equals(mLastMessageHashCode)) {
                sendMainBlockInfo();
                lastSendMessageHashCode = mLastMessageHashCode;
            }
        } else {
            mLastMessageHashCode = currentMessageHashCode;
        }
    }

    /**
     * 若主线程正处于空闲等待或绘制帧，则不上报
     */
    private void sendMainBlockInfo() {
        Thread mainThread = Looper.getMainLooper().getThread();
        StackTraceElement[] mainStackTraces = mainThread.getStackTrace();
        if (mainStackTraces != null) {
            String methodName = null;
            for (StackTraceElement trace : mainStackTraces) {
                methodName = trace.getMethodName();
                // Any of these frames on the stack means the thread is waiting for work or
                // rendering a frame, not stuck in the message.
                if ("nativePollOnce".equals(methodName)) {
                    return;
                }
                if (methodName.contains("nSyncAndDrawFrame") || methodName.contains("nativeOnVSync")) {
                    return;
                }
            }
            Throwable throwable = new MainBlockedViolation();
            throwable.setStackTrace(mainStackTraces);
            OlympicPerformanceMode.onMainThreadBlocked(createError(throwable));
        }
    }

    @Override
    protected void onExecute() {
        Application application = (Application) Global.instance().context();
        application.registerActivityLifecycleCallbacks(new AppLifeCycle());
        mWorkHandler.post(this);
    }

    @Override
    protected String getSimpleName() {
        return TAG;
    }

    private class AppLifeCycle implements Application.ActivityLifecycleCallbacks {

        private int count = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            ++count;
            currentPageName = activity.getClass().getName();
            // Only the move from zero to one started activity restarts polling; removing first
            // leaves a single pending run instead of two loops.
            if (count == 1) {
                isBackGround = false;
                //前台
                mWorkHandler.removeCallbacks(MainBlockedPluginImpl.this);
                mWorkHandler.post(MainBlockedPluginImpl.this);
            }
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
            // Last started activity stopped: the flag stops run from posting again, and the
            // removal drops the pending run.
            if (count == 0) {
                currentPageName = "background";
                //后台
                isBackGround = true;
                mWorkHandler.removeCallbacks(MainBlockedPluginImpl.this);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    private ViolationError createError(Throwable throwable) {
        ViolationError.Builder builder = new ViolationError.Builder(ViolationType.HA_MAIN_THREAD_BLOCK);
        builder.setThrowable(throwable);
        builder.setMessage(currentPageName);//当前页面的完整类名
        return builder.build();
    }

    private static final String TAG = "MainBlockedPluginImpl";

}
