/*
 * Detects one Context binding the same ServiceConnection class more than once. onExecute fetches
 * LoadedApk's mServices map (each Context mapped to its bound connections) by reflection and
 * listens for background/foreground switches. Each background switch posts doCheck to Global's
 * handler. doCheck snapshots the map, counts connections per class name within each Context, and
 * reports each class bound two or more times. A class is reported at most once overall. The first
 * exception in a check turns all later checks off.
 */
package com.taobao.monitor.olympic.plugins.memleak;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ServiceConnection;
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
 * <br>Description: 监控多次绑定服务泄漏
 */
@Keep
public class MultiServicePluginImpl extends ContextLeakedPlugin implements BFSubject.Observer {
    /**
     * Class names of connections already reported; the key ignores the Context, so a repeat under
     * a different Context stays silent.
     */
    private HashSet<String> mHasLeakedServices = new HashSet<>();
    private ArrayMap<Context, ArrayMap<ServiceConnection, ?>> mServices;
    /**
     * Written only by the check task's catch and read before queuing and again before running, so
     * one failure stops all later checks.
     */
    private boolean mHasException = false;

    /**
     * 反射获取 LoadedApk 的 mServices
     */
    @Override
    protected void onExecute() {
        // The cached LoadedApk wrapper is shared with the receiver plugin through
        // ContextLeakedPlugin's static field.
        ObjectInvoker loadedApk = getLoadedApkInvoker();

        //获取ArrayMap mServices 绑定的服务列表
        mServices = loadedApk.get("mServices").toObject();

        //监听前后台切换
        BFSubject.instance().addObserver(this);
    }

    @Override
    protected String getSimpleName() {
        return "MultiServicePluginImpl";
    }

    /**
     * 后台执行回调处理
     */
    @Override
    public void onBackground() {
        if (!mHasException) {
            if (OlympicPerformanceMode.detectMultiBindServiceEnabled()) {
                runTask(createCheckTask());
            }
        }
    }

    /**
     * 切换前台 不需要处理
     */
    @Override
    public void onForeground() {
        //empty
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void doCheck() {
        //同步获取
        ArrayMap<Context, ArrayMap<ServiceConnection, ?>> result = new ArrayMap<>();
        ArrayMap<ServiceConnection, ?> source;
        // Copying under the map's own lock gives a stable outer snapshot. A null mServices throws
        // here, which the task's catch turns into permanent shutdown.
        synchronized (mServices) {
            result.putAll(mServices);
        }

        //遍历当前activity绑定的服务个数 ArrayMap<Context,ArrayMap<ServiceConnection,?>>
        for (int i = 0; i < result.size(); i++) {
            //第一层是上下文
            Context context = result.keyAt(i);
            synchronized (mServices) {
                // The inner map taken from the snapshot is still the source's object, so it is
                // copied under the same lock before being walked.
                source = new ArrayMap<>(result.valueAt(i));
            }

            // The maps are rebuilt for each Context, so only bindings made through the same
            // Context are compared, and they are grouped by class name rather than by instance.
            HashMap<String, LeakedContextRef<ServiceConnection>> leakedRds = new HashMap<>();
            HashMap<String, Integer> perRdRefCount = new HashMap<>();
            HashMap<String, Object> perRdLastObject = new HashMap<>();

            //遍历服务连接
            for (int index = 0; index < source.size(); index++) {
                //取出一下一层的 key
                ServiceConnection rd = source.keyAt(index);
                String rdClsName = rd.getClass().getName();
                String contextClsName = context.getClass().getName();
                Object value = source.valueAt(index);
                Integer perRdLastRefCount = perRdRefCount.get(rdClsName);

                //已经存在了，则刷新状态
                if (perRdLastRefCount != null) {
                    // Example: connections C1 and C2 of class C in one Context. C1 stores its
                    // value with count 1. C2 raises the count to 2 and records C2's value, C1's
                    // value and C2. A third binding would overwrite that record and raise the
                    // count to 3. "First" here follows the copy's iteration order, which may
                    // differ from binding order.
                    perRdRefCount.put(rdClsName, perRdLastRefCount + 1);
                    Object perRdLastObj = perRdLastObject.get(rdClsName);
                    // The first value is stored together with the count, so this check only fails
                    // when that first value was itself null.
                    if (perRdLastObj != null) {

                        LeakedContextRef<ServiceConnection> ctxRef =
                                new LeakedContextRef<>(
                                        contextClsName,
                                        value,
                                        perRdLastObj,
                                        rd);
                        //存储当前泄露数据
                        leakedRds.put(rdClsName, ctxRef);
                    }
                } else {
                    //当前对象记录
                    perRdLastObject.put(rdClsName, value);
                    //某一类计数
                    perRdRefCount.put(rdClsName, 1);
                }
            }

            //遍历泄露的Service链接
            for (Map.Entry<String, LeakedContextRef<ServiceConnection>> entry : leakedRds.entrySet()) {
                //获取类名
                String className = entry.getKey();
                //获取当前类的绑定次数
                Integer refCount = perRdRefCount.get(className);

                //判断是否有泄露
                if (refCount != null) {
                    //获取类名对应的泄露对象
                    LeakedContextRef<ServiceConnection> ctxRef = leakedRds.get(className);
                    //确实获取到了
                    if (ctxRef != null) {
                        // Every key in leakedRds has a count and a non-null record, so this call
                        // is reached for every class with duplicates.
                        servicesRdLeaked(ctxRef, refCount);
                    }
                }
            }
        }
    }

    private void servicesRdLeaked(LeakedContextRef<ServiceConnection> ctxRef, int refCount) {
        ServiceConnection leaked = ctxRef.getLeakedContext();
        String leakedCls = leaked.getClass().getName();
        // Once a class is reported it is skipped on every later background switch, even if its
        // binding count keeps growing.
        if (mHasLeakedServices.contains(leakedCls)) {
            return;
        }
        mHasLeakedServices.add(leakedCls);

        String ctxCls = ctxRef.getContextName();
        Object firstRd = ctxRef.getCurrentLeakedObject();
        Object lastRd = ctxRef.getLastLeakedObject();

        // Example message: "Bind instances=2 MainActivity/MyConnection has leaked
        // ServiceConnection originally bind here...", using the full class names.
        String info = "Bind instances=" + refCount + " " + ctxCls + "/" + leakedCls
                + " has leaked ServiceConnection originally bind here. "
                + "Are you missing a call to unbindService()?";

        //获取绑定位置的堆栈
        Throwable causeThrowable = ObjectInvoker.wrap(lastRd).get("mLocation").toObject();
        // The mLocation field is read reflectively from both records. If it is absent or null, the
        // throw escapes to createCheckTask and disables the plugin after the class name has
        // already been marked as reported.
        Throwable throwable = ObjectInvoker.wrap(firstRd).get("mLocation").toObject();

        MultiServiceViolation violation = new MultiServiceViolation(info, causeThrowable);
        violation.setStackTrace(throwable.getStackTrace());

        ViolationError error = buildError(info, violation);
        OlympicPerformanceMode.onMultiBindService(error);
    }

    private Runnable createCheckTask() {
        return new Runnable() {
            @Override
            public void run() {
                // The broad catch contains reflection and structure mismatches, so a failed check
                // is silent and permanent rather than crashing the handler thread.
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
