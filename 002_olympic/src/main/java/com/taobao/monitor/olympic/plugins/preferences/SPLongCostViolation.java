package com.taobao.monitor.olympic.plugins.preferences;

/**
 * The type Sp long cost violation.
 *
 */
public class SPLongCostViolation extends BadSharedPreferencesViolation {

    public SPLongCostViolation(long cost) {
        // The reported message has the form "cost:" plus the cost, e.g. "cost:120".
        super("cost:" + cost);
    }
}
