/*
 * Stand-in for the error-report client's aggregation type; not the real client.
 */
package com.alibaba.ha.bizerrorreporter.module;

/**
 * How the report server groups reports: by their content or by their stack.
 */
public enum AggregationType {
    CONTENT,
    STACK
}
