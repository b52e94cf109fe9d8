/*
 * Marker interface that groups critical plugins; it adds no methods to Plugin.
 */
package com.taobao.monitor.olympic.plugins.critical;

import com.taobao.monitor.olympic.plugins.Plugin;

public interface CriticalPlugin extends Plugin {

}
