/*
 * Runs each plugin subclass at most once. execute skips a class already in the static set, then
 * asks condition (a switch keyed by the subclass's simple name, on by default), runs onExecute and
 * swallows any throwable.
 */
package com.taobao.monitor.olympic.plugins;

import android.support.annotation.Keep;

import com.taobao.monitor.olympic.common.Switcher;

import java.util.HashSet;
import java.util.Set;

/**
 * 记录可执行的类,这些类只执行一次
 *
 */
@Keep
public abstract class BasePlugin implements Plugin {
    private static Set<Class> sRunOnceSet = new HashSet<>();

    /**
     * 外层调用
     */
    @Override
    public final void execute() {
        runOnceOnly();
    }

    /**
     * 内部调用
     */
    private void runOnceOnly() {
        if (sRunOnceSet.contains(this.getClass())) {
            return;
        }
        if (condition()) {
            try {
                onExecute();
            } catch (Throwable throwable) {
                // 忽略插件执行异常
            }
            // The class is recorded only after condition held, even if onExecute threw, so a
            // switched-off class is checked again on the next execute.
            sRunOnceSet.add(this.getClass());
        }
    }

    protected abstract String getSimpleName();

    protected abstract void onExecute();

    protected boolean condition() {
        return Switcher.value(getSimpleName(), true);
    }
}
