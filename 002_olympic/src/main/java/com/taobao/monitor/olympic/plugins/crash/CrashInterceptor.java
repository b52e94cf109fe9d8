/*
 * Hook that returns extra details for an uncaught exception it recognises, otherwise null.
 */
package com.taobao.monitor.olympic.plugins.crash;

import java.util.Map;

public interface CrashInterceptor {
    Map<String, String> uncaughtException(Thread thread, Throwable throwable);
}
