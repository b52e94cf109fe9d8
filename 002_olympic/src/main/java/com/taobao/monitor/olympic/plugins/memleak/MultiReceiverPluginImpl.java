/*
 * Detects the same BroadcastReceiver class registered more than once through one Context.
 * onExecute reads LoadedApk's mReceivers map (each Context mapped to its registered receivers) by
 * reflection and subscribes to background/foreground events. Each onBackground queues doCheck on
 * Global's handler. doCheck copies the map, counts receivers by class name within each Context,
 * and reports every class seen at least twice. A class is reported at most once for the plugin's
 * lifetime. Any exception during a check stops all later checks.
 */
package com.taobao.monitor.olympic.plugins.memleak;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Keep;
import android.util.ArrayMap;

import com.taobao.monitor.olympic.OlympicPerformanceMode;
import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.BFSubject;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * <br>Description: 监控多次注册疏漏
 */
@Keep
public class MultiReceiverPluginImpl extends ContextLeakedPlugin implements BFSubject.Observer {

    /**
     * Keyed by receiver class name only, so a class already reported under one Context is not
     * reported again under another.
     */
    private HashSet<String> mHasLeakedReceiver = new HashSet<>();
    private ArrayMap<Context, ArrayMap<BroadcastReceiver, ?>> mReceivers;
    /**
     * Set by the first exception in a check task; both onBackground and the task test it, so
     * detection stays off afterwards.
     */
    private boolean mHasException = false;

    @Override
    protected void onExecute() {
        // doCheck synchronizes on this map object while reading it. If it ends up null, the first
        // check throws at the synchronized block and the catch in createCheckTask disables the
        // plugin.
        ObjectInvoker loadedApk = getLoadedApkInvoker();
        //反射获取 LoadedApk 的 mReceivers
        mReceivers = loadedApk.get("mReceivers")
                .toObject();

        BFSubject.instance().addObserver(this);
    }

    @Override
    protected String getSimpleName() {
        return "MultiReceiverPluginImpl";
    }

    /**
     * 切到后台时执行检测并判断注册广播问题
     */
    @Override
    public void onBackground() {

        //没有异常 就执行
        if (!mHasException) {
            if (OlympicPerformanceMode.detectMultiRegisterReceiverEnabled()) {
                runTask(createCheckTask());
            }
        }
    }

    @Override
    public void onForeground() {
        //empty
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void doCheck() {
        ArrayMap<BroadcastReceiver, ?> source;
        //复制一份 ArrayMap
        ArrayMap<Context, ArrayMap<BroadcastReceiver, ?>> result = new ArrayMap<>();

        // The outer map is copied under the lock so the loop iterates a snapshot. The inner maps
        // are still the source's objects, so each one is copied under the same lock below.
        synchronized (mReceivers) {
            result.putAll(mReceivers);
        }

        //遍历 ArrayMap<Context, ArrayMap<BroadcastReceiver, ?>> mReceivers
        for (int index = 0; index < result.size(); index++) {

            //取出当前页面的context
            Context context = result.keyAt(index);
            synchronized (mReceivers) {
                //取出Context绑定的广播 ArrayMap
                source = new ArrayMap<>(result.valueAt(index));
            }

            // The maps are rebuilt for each Context, so duplicates are counted within one Context
            // only. Keys are class names, so separate instances of one receiver class count as
            // duplicates.
            HashMap<String, LeakedContextRef<BroadcastReceiver>> leakedRds = new HashMap<>();
            HashMap<String, Integer> perRdRefCount = new HashMap<>();
            HashMap<String, Object> perRdLastObject = new HashMap<>();

            //遍历Context绑定的广播
            for (int i = 0; i < source.size(); i++) {

                //获取单独广播
                BroadcastReceiver rd = source.keyAt(i);
                //获取rd类名字
                String rdClsName = rd.getClass().getName();
                //获取Context类名字
                String contextClsName = context.getClass().getName();
                //获取Context绑定的rd
                Object value = source.valueAt(i);
                //从map中获取计数
                Integer perRdLastRefCount = perRdRefCount.get(rdClsName);
                // Trace for receivers A1, A2 and A3 of class A in one Context, in the copy's
                // iteration order, which need not be registration order. A1 stores its value with
                // count 1. A2 raises the count to 2 and records A2's value, A1's value and A2. A3
                // raises it to 3 and replaces the record. The result is one report with refCount
                // 3.
                if (perRdLastRefCount != null) {

                    //自增个数
                    perRdRefCount.put(rdClsName, perRdLastRefCount + 1);
                    //获取首次记录的rd value
                    Object perRdLastObj = perRdLastObject.get(rdClsName);

                    // The stored first value and the count are always put together, so this check
                    // only skips a class whose first value was null.
                    if (perRdLastObj != null) {
                        LeakedContextRef<BroadcastReceiver> ctxRef = new LeakedContextRef<>(
                                contextClsName,
                                value,
                                perRdLastObj,
                                rd);

                        leakedRds.put(rdClsName, ctxRef);
                    }
                } else {

                    //存放rd绑定的缓存对象
                    perRdLastObject.put(rdClsName, value);
                    //首次出现 计数为1
                    perRdRefCount.put(rdClsName, 1);
                }
            }

            //遍历泄漏的数据
            for (Map.Entry<String, LeakedContextRef<BroadcastReceiver>> entry : leakedRds.entrySet()) {
                // Every key in leakedRds went through the counting branch and maps to a newly
                // built record, so neither null check below is taken.
                String className = entry.getKey();
                Integer refCount = perRdRefCount.get(className);
                //rd的个数不为null
                if (refCount != null) {
                    LeakedContextRef<BroadcastReceiver> ctxRef = leakedRds.get(className);
                    if (ctxRef != null) {
                        receiverRdLeaked(ctxRef, refCount);
                    }
                }
            }

        }
    }

    /**
     * 上报多次绑定广播异常信息
     */
    private void receiverRdLeaked(LeakedContextRef<BroadcastReceiver> ctxRef, int refCount) {
        BroadcastReceiver leaked = ctxRef.getLeakedContext();
        String leakedCls = leaked.getClass().getName();

        // Deduplicates across checks, since the receivers keep showing up on every background
        // switch until they are unregistered.
        if (mHasLeakedReceiver.contains(leakedCls)) {
            return;
        }
        mHasLeakedReceiver.add(leakedCls);

        String ctxCls = ctxRef.getContextName();
        Object firstRd = ctxRef.getCurrentLeakedObject();
        Object lastRd = ctxRef.getLastLeakedObject();

        // Example message: "Register instances=3 MainActivity/MyReceiver has leaked IntentReceiver
        // originally registered here...", using the full class names.
        String info = "Register instances=" + refCount + " " + ctxCls
                + "/" + leakedCls + " has leaked IntentReceiver "
                + "originally registered here. Are you missing a "
                + "call to unregisterReceiver()?";

        // Both records must expose an mLocation Throwable. A missing field or a null location
        // throws, and the exception reaches createCheckTask's catch, disabling further checks; the
        // class name is already marked as reported by then.
        Throwable causeThrowable = ObjectInvoker.wrap(lastRd).get("mLocation").toObject();
        Throwable throwable = ObjectInvoker.wrap(firstRd).get("mLocation").toObject();

        MultiReceiverViolation violation = new MultiReceiverViolation(info, causeThrowable);
        violation.setStackTrace(throwable.getStackTrace());

        ViolationError error = buildError(info, violation);
        OlympicPerformanceMode.onMultiRegisterReceiver(error);
    }

    private Runnable createCheckTask() {
        return new Runnable() {
            @Override
            public void run() {
                // The broad catch contains any reflection or structure mismatch inside doCheck, so
                // a failed check is silent and permanent rather than crashing the handler thread.
                try {
                    if (!mHasException) {
                        doCheck();
                    }
                } catch (Exception e) {
                    mHasException = true;
                }
            }
        };
    }
}
