/*
 * Holds the shared-preferences file name as a single constant.
 */
package com.taobao.monitor.olympic.common;

public interface Constants {
    String SHARE_PREFERENCES_NAME = "olympic";
}
