/*
 * Gathers the string identifiers for each kind of violation report as interface constants. Each
 * value equals its constant's name.
 */
package com.taobao.monitor.olympic.common;

public interface ViolationType {

    /**
     * ANRAnalyzer uses this type for the reports it builds.
     */
    String HA_ANR_INFO = "HA_ANR_INFO";
    String HA_MEM_LEAK = "HA_MEM_LEAK";                     // 内存泄漏
    String HA_MAIN_THREAD_BLOCK = "HA_MAIN_THREAD_BLOCK";   // 主线程堵塞
    String HA_MAIN_THREAD_IO = "HA_MAIN_THREAD_IO";         // 主线程文件IO
    String HA_BIG_BITMAP = "HA_BIG_BITMAP";                 // 加载大图的问题
    String HA_RESOURCE_LEAK = "HA_RESOURCE_LEAK";           // 资源泄漏
    String HA_SECURITY_GUARD = "HA_SECURITY_GUARD";         // 敏感数据监控
    String HA_CPU_OVER_OCCUPY = "HA_CPU_OVER_OCCUPY";       // CPU过度占用
}
