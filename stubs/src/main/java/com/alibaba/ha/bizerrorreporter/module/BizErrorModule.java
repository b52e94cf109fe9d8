/*
 * Stand-in for the error-report client's report record; not the real client.
 */
package com.alibaba.ha.bizerrorreporter.module;

/**
 * One report, filled field by field by the caller.
 */
public class BizErrorModule {
    public String businessType;
    public AggregationType aggregationType;
    public String exceptionId;
    public String exceptionCode;
    public String exceptionDetail;
    public Throwable throwable;
    public Thread thread;
    public String exceptionVersion;
    public String exceptionArg1;
    public String exceptionArg2;
    public String exceptionArg3;
}
