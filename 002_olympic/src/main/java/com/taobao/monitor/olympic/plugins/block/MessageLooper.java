/*
 * Runs its own message loop for the calling thread's looper, taking each message from the queue by
 * reflection and timing its dispatch. Before each dispatch a watchdog is posted 500 ms ahead on
 * the global handler; if it fires, it captures the main thread's stack. The watchdog is removed
 * once dispatch ends. Messages that run longer than 500 ms go to the violation subject with that
 * stack, and their cost in milliseconds becomes the message.
 */
package com.taobao.monitor.olympic.plugins.block;

import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.common.ViolationType;
import com.taobao.monitor.olympic.plugins.strictmode.ViolationSubject;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

public class MessageLooper implements Runnable {

    private static final int WATCH_DURATION = 500;

    @Override
    public void run() {
        loop();
    }

    private static void loop() {
        final Looper me = Looper.myLooper();
        if (me == null) {
            throw new RuntimeException("No Looper; Looper.prepare() wasn't called on this thread.");
        }
        ObjectInvoker objectInvoker = ObjectInvoker.wrap(me).get("mQueue");
        for (; ; ) {
            ObjectInvoker messageInvoker = objectInvoker.invoke("next");
            final Message msg = messageInvoker.toObject();
            // next returns null when the queue is quitting, which ends the loop.
            if (msg == null) {
                return;
            }

            final long start = SystemClock.uptimeMillis();
            WatchDog watchDog = new WatchDog();
            Global.instance().handler().postDelayed(watchDog, WATCH_DURATION);
            long end;
            try {
                msg.getTarget().dispatchMessage(msg);
            } finally {
                // Removal is in finally, so a message that throws still leaves no watchdog pending
                // for a later message.
                Global.instance().handler().removeCallbacks(watchDog);
                end = SystemClock.uptimeMillis();
            }
            final long cost = (end - start);
            // A cost just over 500 ms can beat the watchdog, leaving its stack null;
            // LongCostMessageViolation then uses its placeholder stack.
            if (cost > WATCH_DURATION) {
                analysisMessage(msg, watchDog.elements, cost);
            }
            // Recycling comes after the analysis, so msg.toString() still reads the message's real
            // fields.
            messageInvoker.invoke("recycleUnchecked");
        }
    }

    private static void analysisMessage(Message msg, StackTraceElement[] stack, long cost) {
        ViolationError error = createError(
                new LongCostMessageViolation(msg.toString(), stack),
                cost
        );
        ViolationSubject.instance().notifyViolation(error);
    }

    private static ViolationError createError(Throwable throwable, long duration) {
        ViolationError.Builder builder = new ViolationError.Builder(ViolationType.HA_MAIN_THREAD_BLOCK);
        builder.setMessage(String.valueOf(duration));
        builder.setThrowable(throwable);
        return builder.build();
    }

    private static class WatchDog implements Runnable {

        private StackTraceElement[] elements;

        @Override
        public void run() {
            Thread mainThread = Looper.getMainLooper().getThread();
            elements = mainThread.getStackTrace();
        }

    }

}
