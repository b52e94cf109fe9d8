/*
 * A plugin is an Executor that adds no methods of its own.
 */
package com.taobao.monitor.olympic.plugins;

public interface Plugin extends Executor {
}
