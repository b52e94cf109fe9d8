/*
 * Shared base for plugins that inspect the framework's LoadedApk. The LoadedApk is reached by
 * reflection through the Application's mLoadedApk field and cached statically after the first
 * successful lookup. Subclasses build mem-leak violations with buildError and post their checks to
 * Global's handler with runTask.
 */
package com.taobao.monitor.olympic.plugins.memleak;

import android.app.Application;

import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.common.ViolationType;
import com.taobao.monitor.olympic.plugins.BasePlugin;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

/**
 * <br>Description: 内存泄漏插件抽象类 提供LoadedApk获取
 */
public abstract class ContextLeakedPlugin extends BasePlugin {

    /**
     * Static, so every subclass shares one lookup. The lazy fill is unsynchronized, so concurrent
     * first calls may each do the reflection.
     */
    private static ObjectInvoker loadedApk;

    /**
     * 获取被反射的对象 LoadedApk
     */
    protected ObjectInvoker getLoadedApkInvoker() {
        if (loadedApk == null) {
            Application application = (Application) Global.instance().context();
            loadedApk = ObjectInvoker.wrap(application)
                    .get("mLoadedApk");
        }
        return loadedApk;
    }

    /**
     * 构造错误信息
     */
    protected ViolationError buildError(String info, Throwable throwable) {
        ViolationError.Builder error = new ViolationError.Builder(ViolationType.HA_MEM_LEAK);
        error.setThrowable(throwable);
        error.setMessage(info);

        return error.build();
    }

    /**
     * 通过Global的handler执行任务
     */
    protected void runTask(Runnable runnable) {
        // post returns immediately. The runnable runs later on the handler's thread, in FIFO order
        // with other tasks posted to the same handler.
        Global.instance().handler().post(runnable);
    }
}
