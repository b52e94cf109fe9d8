/*
 * Listens for the system ANR broadcast and turns this process's not-responding error state into a
 * violation report that includes thread dumps. execute() registers a receiver whose onReceive runs
 * on the Handler from Global.handler(). onReceive asks ActivityManager for processes in an error
 * state and keeps only entries for this pid with NOT_RESPONDING. It passes each kept entry to
 * ViolationSubject. createError builds the message from the system's long message, followed by a
 * stack dump of the threads in Thread.getAllStackTraces plus the main thread.
 */
package com.taobao.monitor.olympic.anr;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.common.ViolationType;
import com.taobao.monitor.olympic.plugins.Executor;
import com.taobao.monitor.olympic.plugins.strictmode.ViolationSubject;

import java.util.List;
import java.util.Map;

public class ANRAnalyzer implements Executor {

    private static final String TAG = "ANRAnalyzer";

    @Override
    public void execute() {
        IntentFilter intentFilter = new IntentFilter("android.intent.action.ANR");
        Context context = Global.instance().context();
        // Passing the handler makes onReceive run on that handler's looper rather than the main
        // thread, so the report does not depend on the thread that is not responding.
        context.registerReceiver(new ANRReceiver(), intentFilter, null, Global.instance().handler());
    }

    private static class ANRReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "ANR Happened!");
            ActivityManager am = (ActivityManager) Global.instance().context().getSystemService(Context.ACTIVITY_SERVICE);
            // With no ActivityManager service there is nothing to query, so nothing is reported.
            if (am == null) return;
            // Any RuntimeException from the query or from reporting is swallowed, so the receiver
            // itself never throws.
            try {
                List<ActivityManager.ProcessErrorStateInfo> anrs = am.getProcessesInErrorState();
                if (anrs == null) return;
                for (ActivityManager.ProcessErrorStateInfo error : anrs) {
                    // Entries for other processes, or for other conditions such as a crash, are
                    // skipped.
                    if (error.pid != android.os.Process.myPid() || error.condition != ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) continue;
                    ViolationSubject.instance().notifyViolation(createError(error));
                }
            } catch (RuntimeException ignored) {}
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private ViolationError createError(ActivityManager.ProcessErrorStateInfo info) {
            StringBuilder infoBuilder = new StringBuilder(info.longMsg);
            infoBuilder.append("\n");
            Thread mainThread = Looper.getMainLooper().getThread();
            StackTraceElement[] traceElements = mainThread.getStackTrace();
            Map<Thread, StackTraceElement[]> stackTraceMap = Thread.getAllStackTraces();
            // The main thread's trace was captured before the snapshot, and it replaces or adds
            // the snapshot's entry, so the main thread always appears in the dump.
            stackTraceMap.put(mainThread, traceElements);
            for (Map.Entry<Thread, StackTraceElement[]> entry : stackTraceMap.entrySet()) {
                infoBuilder.append("\n");
                Thread thread = entry.getKey();
                StackTraceElement[] stackTrace = entry.getValue();
                // For example, a thread named main with priority 5, id 2 and state BLOCKED gives
                // the header "main" prio=5 tid=2 BLOCKED, with the name in quotes.
                String header = String.format(
                        "\"%s\" prio=%d tid=%d %s",
                        thread.getName(), thread.getPriority(), thread.getId(), thread.getState().toString());

                infoBuilder.append(header).append("\n");
                for (StackTraceElement ste : stackTrace) {
                    infoBuilder.append("\tat " + ste.toString()).append("\n");
                }

            }

            ViolationError.Builder builder = new ViolationError.Builder(ViolationType.HA_ANR_INFO);
            builder.setMessage(infoBuilder.toString());
            // The error-state tag becomes the exception message, and the full dump becomes the
            // message.
            builder.setExceptionMessage(info.tag);
            return builder.build();
        }
    }
}
