/*
 * Process-wide singleton that tells registered observers when the app goes to the background or
 * comes to the foreground. notifyBackground and notifyForeground must be called on the main thread
 * and throw IllegalStateException otherwise. addObserver and removeObserver called from other
 * threads are posted to the main looper, so the observer list only changes on the main thread.
 */
package com.taobao.monitor.olympic.common;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BFSubject {

    // Copy-on-write, so an observer may add or remove observers while it is being notified.
    private List<Observer> mObservers = new CopyOnWriteArrayList<>();

    private BFSubject() {}

    public static BFSubject instance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static BFSubject INSTANCE = new BFSubject();
    }

    public void notifyBackground() {
        checkThread();
        for (Observer observer : mObservers) {
            observer.onBackground();
        }
    }

    public void notifyForeground() {
        checkThread();
        for (Observer observer : mObservers) {
            observer.onForeground();
        }
    }

    /**
     * When called off the main thread, the add happens later, so the observer misses any
     * notification sent before the posted task runs. Adding an observer twice makes it be notified
     * twice.
     */
    public void addObserver(final Observer observer) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mObservers.add(observer);
            }
        });
    }

    public void removeObserver(final Observer observer) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mObservers.remove(observer);
            }
        });
    }

    public interface Observer {
        void onBackground();
        void onForeground();
    }

    private void checkThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException();
        }
    }

    private boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    private void runOnMain(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            // A new Handler bound to the main looper is made on each call; it only queues the
            // runnable.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        }
    }
}
