package com.taobao.monitor.olympic.logger;

import android.util.Log;

/**
 * Log output for the library. Messages are written only while debug is on; in debug, errors passed
 * to throwException are rethrown so that they surface during development.
 */
public class Logger {

    private static final String TAG = "Olympic";

    private static volatile boolean sDebug = false;

    private Logger() {}

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void d(String tag, Object... infos) {
        if (sDebug) {
            Log.d(tag, join(infos));
        }
    }

    public static void i(String tag, Object... infos) {
        if (sDebug) {
            Log.i(tag, join(infos));
        }
    }

    public static void e(String tag, Object... infos) {
        if (sDebug) {
            Log.e(tag, join(infos));
        }
    }

    public static void printThrowable(Throwable throwable) {
        if (sDebug) {
            Log.e(TAG, "", throwable);
        }
    }

    /**
     * Rethrows while debug is on, wrapping checked throwables; otherwise only logs.
     */
    public static void throwException(Throwable throwable) {
        if (sDebug) {
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException) throwable;
            } else if (throwable instanceof Error) {
                throw (Error) throwable;
            }
            throw new RuntimeException(throwable);
        }
        Log.w(TAG, "", throwable);
    }

    private static String join(Object... infos) {
        StringBuilder builder = new StringBuilder();
        if (infos != null) {
            for (Object info : infos) {
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(info);
            }
        }
        return builder.toString();
    }
}
