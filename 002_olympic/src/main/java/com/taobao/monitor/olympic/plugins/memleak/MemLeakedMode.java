/*
 * Finds destroyed objects that stay reachable and reports a class once more than one such instance
 * of it is alive. delayDetectMemLeaked queues a weak reference stamped with uptime.
 * detectMemLeaked queues a pass that examines the oldest surviving entry and, once it is past
 * KEEP_ALIVE_TIME, records it in InstanceTracker; if its class then has several live tracked
 * instances, a dump task reports every expired survivor. Both collections have no locking and are
 * only touched inside tasks posted to Global's handler. Both entry points do nothing unless
 * OlympicPerformanceMode enables activity-leak detection.
 */
package com.taobao.monitor.olympic.plugins.memleak;

import android.os.SystemClock;

import com.taobao.monitor.olympic.OlympicPerformanceMode;
import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.common.Switcher;
import com.taobao.monitor.olympic.common.ViolationType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <br>Description: activity内存泄漏处理类
 */
public class MemLeakedMode {
    //TAG
    private static final String TAG = "MemLeakedMode";

    //300000L 5分钟 超过300s判断为泄漏
    private static long KEEP_ALIVE_TIME = 300000L;

    //弱引用链表
    private static final List<MemWeakRef> sWeakLeakObjects = new LinkedList<>();

    /**
     * 记录已销毁的对象 等待后续检测
     */
    public static void delayDetectMemLeaked(final Object dead) {
        //是否支持单activity内存泄漏检测
        if (OlympicPerformanceMode.detectActivityLeakedEnabled()) {
            // Add tasks run in posting order and take their timestamp when they run, so
            // sWeakLeakObjects stays sorted by mDeadTimeMillis, oldest first; both scans depend on
            // that ordering to stop early.
            runInSameThread(createAddTask(dead));
        }
    }

    /**
     * 内存泄漏主开关进行检测处理
     */
    public static void detectMemLeaked() {
        //是否支持激活Activity内存泄漏检测
        if (OlympicPerformanceMode.detectActivityLeakedEnabled()) {

            //加入到handler线程
            runInSameThread(createCheckLeakedTask());
        }
    }

    /**
     * 创建添加Task
     */
    private static Runnable createAddTask(final Object dead) {
        return new Runnable() {
            @Override
            public void run() {
                sWeakLeakObjects.add(new MemWeakRef(dead));
            }
        };
    }

    /**
     * 检测是否有对象内存泄漏
     */
    private static Runnable createCheckLeakedTask() {
        return new Runnable() {
            @Override
            public void run() {

                //链表个数为0 则返回
                if (sWeakLeakObjects.size() == 0) {
                    // Each pass removes collected entries up to the first survivor and then
                    // handles at most that one survivor. Other expired survivors wait for later
                    // passes unless a dump task runs.
                    return;
                }

                //获取当前系统运行时间 单位ms
                long now = SystemClock.uptimeMillis();
                //遍历链表
                Iterator<MemWeakRef> itor = sWeakLeakObjects.iterator();

                //判断是否有当前链表存在的对象在弱引用中消失 如果消失则证明没泄漏
                while (itor.hasNext()) {

                    MemWeakRef ref = itor.next();
                    // Taking get() once into a local keeps the object strongly reachable until the
                    // iteration ends.
                    Object leaked = ref.get();
                    //弱引用的对象被回收了 没有泄露
                    if (leaked == null) {
                        itor.remove();
                        continue;
                    }

                    //超过时间还有数据存在 则证明原始数据引用一直存在 并没有被回收
                    long dead = ref.mDeadTimeMillis;
                    //超过时间，判定泄漏 KEEP_ALIVE_TIME 300000L
                    if (now - dead > KEEP_ALIVE_TIME) {

                        //存储实例
                        int count = InstanceTracker.putInstance(leaked);
                        //若是超过1个 则继续检测
                        if (count > 1) {
                            // Example: an entry stamped at 10,000 ms and still alive at 320,001 ms
                            // has exceeded the window (310,001 > 300,000). If an earlier expired
                            // instance of the same class is still alive, putInstance returns 2,
                            // and the entry is left in the list for the dump task to report and
                            // remove. With a count of 1, the entry leaves this list but remains in
                            // InstanceTracker, so a later instance of the same class can raise the
                            // count to 2.
                            runInSameThread(doDumpLeakedObjectTask());
                        } else {
                            //否则直接删除 不继续了
                            itor.remove();
                        }
                    }
                    //只检查第一个仍存活的对象
                    break;
                }
            }
        };
    }

    /**
     * 检测存活对象的实例数并上报
     */
    private static Runnable doDumpLeakedObjectTask() {
        return new Runnable() {
            @Override
            public void run() {
                //是否需要开启强制GC 默认打开
                if (Switcher.value("ForceGc", true)) {
                    // When the "ForceGc" switch is on (the default), forceGc runs before any
                    // get(). Its two collections around runFinalization also let objects freed by
                    // finalizers be cleared first.
                    forceGc();
                }

                //当前时间
                long now = SystemClock.uptimeMillis();

                //遍历sWeakLeakObjects 开辟新的迭代器
                Iterator<MemWeakRef> itor = sWeakLeakObjects.iterator();
                while (itor.hasNext()) {
                    MemWeakRef ref = itor.next();
                    //此时看看还有没有引用
                    Object leaked = ref.get();
                    //没有就直接删除
                    if (leaked == null) {
                        itor.remove();
                        continue;
                    }

                    long dead = ref.mDeadTimeMillis;
                    //未超过时间，结束遍历任务
                    if (now - dead <= KEEP_ALIVE_TIME) {
                        // Entries after this one are younger, so none of them can have expired
                        // either.
                        break;
                    }

                    //此时需要判断leaked是否超过1个，超过1个则告警
                    Class<?> cls = leaked.getClass();
                    // The count covers every tracked instance of the class that is still alive,
                    // and cleared references are pruned along the way. A class that never went
                    // through putInstance yields 0.
                    int count = InstanceTracker.getInstanceCount(cls);
                    if (count > 1) {
                        //构造错误信息 告警App开发者 包含错误来源和堆栈
                        ViolationError error = createError(new InstanceCountViolation(cls, count));
                        OlympicPerformanceMode.onActivityLeaked(error);
                    }

                    // Every expired survivor is removed whether or not it was reported, so each
                    // entry is reported in at most one dump pass.
                    itor.remove();
                }

            }
        };
    }

    /**
     * 强制gc 这里可能造成卡顿
     */
    private static void forceGc() {
        Runtime.getRuntime().gc();
        System.runFinalization();
        Runtime.getRuntime().gc();
    }

    /**
     * 构造错误信息
     */
    private static ViolationError createError(Throwable throwable) {
        ViolationError.Builder error = new ViolationError.Builder(ViolationType.HA_MEM_LEAK);
        error.setThrowable(throwable);
        // The message is fixed; the leaked class and the instance count travel in the throwable's
        // message.
        error.setMessage("No_Page");

        return error.build();
    }

    /**
     * 通过Global的handler执行内存检测
     */
    private static void runInSameThread(Runnable r) {

        Global.instance().handler().post(r);
    }

    /**
     * 弱引用 MemWeakRef + 时间戳
     */
    private static class MemWeakRef extends WeakReference {
        //创建时的系统运行时间
        private final long mDeadTimeMillis;

        /**
         * 构造函数
         */
        private MemWeakRef(Object leaked) {
            // No ReferenceQueue is attached, so a cleared referent is noticed only by polling
            // get() in the scans.
            super(leaked);

            //获取系统当前运行时间 表示被弱引用的时间
            mDeadTimeMillis = SystemClock.uptimeMillis();
        }
    }

    /**
     * Maps each class to weak references of every instance that passed the keep-alive check. Class
     * keys are never removed; only cleared references are.
     */
    private static final class InstanceTracker {
        private static final HashMap<Class<?>, LinkedList<WeakReference<?>>> sInstanceCounts =
                new HashMap<>();

        private static int putInstance(Object instance) {
            Class<?> clazz = instance.getClass();

            LinkedList<WeakReference<?>> refs = sInstanceCounts.get(clazz);
            if (refs == null) {
                refs = new LinkedList<>();
                sInstanceCounts.put(clazz, refs);
            }

            refs.add(new WeakReference<>(instance));

            // The instance just added is held strongly by the caller, so a single-element list is
            // exactly 1. Example: a list with one cleared reference plus the new one has size 2,
            // and validRefCount prunes it and returns 1.
            if (refs.size() == 1) {
                return 1;
            }

            return validRefCount(refs);
        }

        private static int getInstanceCount(Class clazz) {
            int count = 0;
            LinkedList<WeakReference<?>> refs = sInstanceCounts.get(clazz);
            if (refs != null) {
                count = validRefCount(refs);
            }
            return count;
        }

        /**
         * Counting also removes cleared references in place, so each list shrinks as its instances
         * are collected.
         */
        private static int validRefCount(LinkedList<WeakReference<?>> refs) {
            Iterator<WeakReference<?>> itor = refs.iterator();
            int validCount = 0;

            while (itor.hasNext()) {
                WeakReference<?> ref = itor.next();
                if (ref.get() == null) {
                    itor.remove();
                } else {
                    validCount++;
                }
            }
            return validCount;
        }
    }
}
