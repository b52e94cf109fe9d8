/*
 * Test helper used by every test here. reset runs first: it clears static sets and maps by
 * reflection, installs an empty performance policy, sets the Application context and LAX framework
 * policies, and makes a fresh recorder ViolationSubject's observer. Tests then trigger work, call
 * idleWorker to run what is due on Global's handler thread, and read results through ofType.
 */
package com.taobao.monitor.olympic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.StrictMode;

import com.taobao.monitor.olympic.common.BFSubject;
import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.common.Switcher;
import com.taobao.monitor.olympic.plugins.BasePlugin;
import com.taobao.monitor.olympic.plugins.memleak.ContextLeakedPlugin;
import com.taobao.monitor.olympic.plugins.memleak.MemLeakedMode;
import com.taobao.monitor.olympic.plugins.strictmode.ViolationSubject;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: clears the process-wide state that outlives a test, and records what reaches
 * ViolationSubject's observer.
 */
public class ViolationRecorder implements ViolationSubject.Observer {

    /**
     * Copy-on-write because reports can arrive from another thread, for example a HandlerThread,
     * while the test thread iterates through ofType.
     */
    public final List<ViolationError> errors = new CopyOnWriteArrayList<>();

    /**
     * Resets the library's static state for this test's Application and observes ViolationSubject
     * with no executor, so each report arrives on the thread that made it.
     */
    public static ViolationRecorder reset() {
        // Static fields outlive one test under Robolectric, but each test gets a new Application.
        // Without these clears, plugins, observers and leak entries from an earlier test would
        // leak into this one.
        ObjectInvoker.wrap(BasePlugin.class).get("sRunOnceSet").<Collection<?>>toObject().clear();
        ObjectInvoker.wrap(Switcher.class).get("sMap").<Map<?, ?>>toObject().clear();
        ObjectInvoker.wrap(ContextLeakedPlugin.class).set("loadedApk", null);
        ObjectInvoker.wrap(BFSubject.instance()).get("mObservers").<Collection<?>>toObject().clear();
        ObjectInvoker.wrap(MemLeakedMode.class).get("sWeakLeakObjects").<Collection<?>>toObject().clear();
        // A policy built with no detect calls, so detectors switched on by an earlier test do not
        // carry over.
        OlympicPerformanceMode.setPerformancePolicy(new OlympicPerformanceMode.PerformancePolicy.Builder().build());
        Global.instance().setContext(RuntimeEnvironment.getApplication());
        // LAX drops any framework thread or VM policy left behind by an earlier test, before the
        // tests install their own.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        ViolationRecorder recorder = new ViolationRecorder();
        ViolationSubject.instance().setExecutor(null);
        ViolationSubject.instance().setObserver(recorder);
        return recorder;
    }

    /**
     * Runs what is due on Global's handler thread.
     */
    public static void idleWorker() {
        Looper looper = Global.instance().handler().getLooper();
        shadowOf(looper).idle();
    }

    @Override
    public void onViolation(ViolationError error) {
        errors.add(error);
    }

    /**
     * Filters in arrival order into a new list, which is empty when nothing matches. The type is
     * compared with equals, so an error whose type is null never matches.
     */
    public List<ViolationError> ofType(String type) {
        List<ViolationError> result = new ArrayList<>();
        for (ViolationError error : errors) {
            if (type.equals(error.getType())) {
                result.add(error);
            }
        }
        return result;
    }
}
