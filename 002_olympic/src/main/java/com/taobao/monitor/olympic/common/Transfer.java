/*
 * Generic one-method converter from an ORIGIN value to a TARGET value.
 */
package com.taobao.monitor.olympic.common;

public interface Transfer<ORIGIN, TARGET> {
    TARGET transfer(ORIGIN origin);
}
