/*
 * Tests two crash interceptors. Each one returns a map with extra details when the throwable
 * matches its case, and null otherwise. The receiver test registers dispatchers the way
 * registerReceiver does in LoadedApk and expects counts per exact class. ReceiverB is counted
 * apart from ReceiverA even though it extends it. The thread test keeps two named threads alive
 * and expects a count per thread name for a pthread_create OutOfMemoryError.
 */
package com.taobao.monitor.olympic.plugins;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.taobao.monitor.olympic.ViolationRecorder;
import com.taobao.monitor.olympic.plugins.crash.RegisterTooManyReceiverCrash;
import com.taobao.monitor.olympic.plugins.crash.TooManyThreadCrash;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class CrashInterceptorsTest {

    public static class ReceiverA extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public static class ReceiverB extends ReceiverA {
    }

    @Test
    public void tooManyReceiversCrashIsAnsweredWithTheReceiverCountPerClass() {
        ViolationRecorder.reset();
        Context context = RuntimeEnvironment.getApplication();
        ObjectInvoker loadedApk = ObjectInvoker.wrap(context).get("mLoadedApk");
        Handler handler = new Handler(Looper.getMainLooper());
        // Each call registers a new receiver instance: two of class ReceiverA and one of
        // ReceiverB, so the counts should be 2 and 1.
        loadedApk.invoke("getReceiverDispatcher", new ReceiverA(), context, handler, null, true);
        loadedApk.invoke("getReceiverDispatcher", new ReceiverA(), context, handler, null, true);
        loadedApk.invoke("getReceiverDispatcher", new ReceiverB(), context, handler, null, true);
        RegisterTooManyReceiverCrash crash = new RegisterTooManyReceiverCrash();

        String counts = crash.uncaughtException(Thread.currentThread(),
                new AssertionError("Register too many Broadcast Receivers")).get("TooManyBroadcast");

        assertTrue(counts, counts.contains(ReceiverA.class.getName() + "=2")
                && counts.contains(ReceiverB.class.getName() + "=1"));
        // Only the "Register too many Broadcast Receivers" message is handled. Any other
        // AssertionError gets null.
        assertNull(crash.uncaughtException(Thread.currentThread(), new AssertionError("other")));
    }

    @Test
    public void threadCreationOutOfMemoryIsAnsweredWithTheThreadCountPerName() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        Thread[] workers = new Thread[2];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Workers block on the latch, so both are still alive when the interceptor
                        // counts threads.
                        release.await();
                    } catch (InterruptedException ignored) {
                    }
                }
            }, "crash-test-worker");
            workers[i].start();
        }
        TooManyThreadCrash crash = new TooManyThreadCrash();
        try {
            String counts = crash.uncaughtException(Thread.currentThread(), new OutOfMemoryError(
                    "pthread_create (1040KB stack) failed: Try again")).get("TooManyThread");
            assertTrue(counts, counts.contains("crash-test-worker=2"));
            // A heap OutOfMemoryError is not a thread-creation failure, so it gets null.
            assertNull(crash.uncaughtException(Thread.currentThread(), new OutOfMemoryError("heap")));
        } finally {
            // Releasing and joining in finally ensures the workers end even when an assertion
            // fails, so they do not outlive the test.
            release.countDown();
            for (Thread worker : workers) {
                worker.join();
            }
        }
    }
}
