/*
 * Tests the main-thread block checks. The first test polls the main queue from Global's handler
 * thread. It expects exactly one report, carrying the main thread's stack, when a due message sits
 * unrun at the head of the queue. The second test runs a MessageLooper on a HandlerThread and
 * expects it to report a 600 ms dispatch and to return once its looper quits. The third test
 * checks where MessageLooperPluginImpl puts its MessageLooper.
 */
package com.taobao.monitor.olympic.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.taobao.monitor.olympic.OlympicPerformanceCompat;
import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.ViolationRecorder;
import com.taobao.monitor.olympic.plugins.block.LongCostMessageViolation;
import com.taobao.monitor.olympic.plugins.block.MainBlockedViolation;
import com.taobao.monitor.olympic.plugins.block.MessageLooper;
import com.taobao.monitor.olympic.plugins.block.MessageLooperPluginImpl;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlockPluginsTest {

    public static class PageActivity extends Activity {
    }

    private static final Runnable NOTHING = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Lets the main-thread check poll the given number of times, one interval apart.
     */
    private static void poll(int times) {
        for (int i = 0; i < times; i++) {
            // Moves Robolectric's simulated clock 1000 ms past the current uptime, then drains the
            // worker, so each pending check comes due once per step.
            SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 1000);
            ViolationRecorder.idleWorker();
        }
    }

    @Test
    public void dueMessageStuckAtTheHeadOfTheMainQueueIsReportedOnce() {
        ViolationRecorder recorder = ViolationRecorder.reset();
        OlympicPerformanceCompat.setPerformancePolicy(
                new OlympicPerformanceCompat.Policy.Builder().detectMainThreadBlocked().build());
        Robolectric.buildActivity(PageActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // With an empty main queue, three polls report nothing.
        poll(3);
        assertTrue(recorder.errors.isEmpty());

        // The main looper is not idled after this post, so the message stays due at the head of
        // the queue. Three polls still give only one report.
        new Handler(Looper.getMainLooper()).post(NOTHING);
        poll(3);

        List<ViolationError> errors = recorder.ofType("HA_MAIN_THREAD_BLOCK");
        assertEquals(1, errors.size());
        assertEquals(PageActivity.class.getName(), errors.get(0).getMessage());
        assertTrue(errors.get(0).getThrowable() instanceof MainBlockedViolation);
        boolean mainStack = false;
        for (StackTraceElement element : errors.get(0).getThrowable().getStackTrace()) {
            // The test thread is the main thread under Robolectric, so a stack sampled from it
            // contains this method.
            mainStack |= element.getMethodName().equals("dueMessageStuckAtTheHeadOfTheMainQueueIsReportedOnce");
        }
        assertTrue(mainStack);
    }

    @Test
    public void messageLooperReportsSlowDispatchesAndReturnsWhenItsLooperQuits() throws Exception {
        ViolationRecorder recorder = ViolationRecorder.reset();
        HandlerThread thread = new HandlerThread("looper");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // The MessageLooper runs first and goes on to dispatch the two messages posted after it.
        handler.post(new MessageLooper());
        handler.post(NOTHING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // SystemClock.sleep advances Robolectric's simulated clock, which is why the
                // reported cost is exactly "600". The instant NOTHING dispatch is not reported.
                SystemClock.sleep(600);
            }
        });
        shadowOf(thread.getLooper()).idle();

        List<ViolationError> errors = recorder.ofType("HA_MAIN_THREAD_BLOCK");
        assertEquals(1, errors.size());
        assertEquals("600", errors.get(0).getMessage());
        assertTrue(errors.get(0).getThrowable() instanceof LongCostMessageViolation);

        // Quitting must make MessageLooper's run return. Otherwise the thread stays alive and the
        // bounded join fails the assertion below.
        thread.quit();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void messageLooperPluginHandsAMessageLooperToTheMainLooper() {
        ViolationRecorder.reset();
        // Drains the main queue first, so the head read below can only be the message the plugin
        // adds.
        shadowOf(Looper.getMainLooper()).idle();

        new MessageLooperPluginImpl().execute();

        Message head = ObjectInvoker.wrap(Looper.getMainLooper().getQueue()).get("mMessages").toObject();
        assertTrue(head.getCallback() instanceof MessageLooper);
    }
}
