package com.taobao.monitor.olympic.plugins.crash;

import android.text.TextUtils;

import java.util.Map;

/**
 * Looks at thread-creation OutOfMemoryErrors; as shown, it returns null for every throwable.
 */
public class TooManyThreadCrash implements CrashInterceptor {

	@Override
	public Map<String, String> uncaughtException(Thread thread, Throwable throwable) {
		if (throwable instanceof OutOfMemoryError) {
			String message = throwable.getMessage();
			if (!TextUtils.isEmpty(message) && message.startsWith("pthread_create")) {
			}
		}
		return null;
	}

}
