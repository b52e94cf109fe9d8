package com.taobao.monitor.olympic.plugins.crash;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Explains the "pthread_create" OutOfMemoryError, thrown when no more threads can be created, by
 * counting live threads per thread name.
 */
public class TooManyThreadCrash implements CrashInterceptor {

	@Override
	public Map<String, String> uncaughtException(Thread thread, Throwable throwable) {
		if (throwable instanceof OutOfMemoryError) {
			String message = throwable.getMessage();
			if (!TextUtils.isEmpty(message) && message.startsWith("pthread_create")) {
				HashMap<String, Integer> threadMap = new HashMap<String, Integer>();
				for (Thread live : Thread.getAllStackTraces().keySet()) {
					String name = live.getName();
					Integer count = threadMap.get(name);
					threadMap.put(name, count == null ? 1 : count + 1);
				}
				HashMap<String, String> ret = new HashMap<String, String>();
				// Value is the map's toString, for example "{main=1, worker=2}".
				ret.put("TooManyThread", threadMap.toString());
				return ret;
			}
		}
		return null;
	}

}
