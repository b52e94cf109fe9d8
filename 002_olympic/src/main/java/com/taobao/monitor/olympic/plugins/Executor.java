/*
 * Declares the single entry point, execute, that plugins implement.
 */
package com.taobao.monitor.olympic.plugins;

/**
 * 可执行
 *
 */
public interface Executor {
    void execute();
}
