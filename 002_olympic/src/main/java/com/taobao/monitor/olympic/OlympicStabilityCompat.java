/*
 * An empty public class with no fields, methods or constructors declared.
 */
package com.taobao.monitor.olympic;

public class OlympicStabilityCompat {
}
