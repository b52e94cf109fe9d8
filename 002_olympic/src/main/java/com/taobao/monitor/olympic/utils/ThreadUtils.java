/*
 * Tells whether the given thread is the one owned by the main Looper.
 */
package com.taobao.monitor.olympic.utils;

import android.os.Looper;

public class ThreadUtils {
    private ThreadUtils() {}

    public static boolean isMainThread(Thread thread) {
        return thread == Looper.getMainLooper().getThread();
    }
}
