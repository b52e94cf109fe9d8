package com.taobao.monitor.olympic.plugins.memleak;

/**
 * <br>Description: 一次重复注册或绑定的记录
 * <p>
 * Holds the context's class name, the two values LoadedApk keeps for the repeated registrations,
 * and the receiver or connection that was registered again.
 */
public class LeakedContextRef<T> {

    private final String mContextName;
    private final Object mCurrentLeakedObject;
    private final Object mLastLeakedObject;
    private final T mLeakedContext;

    public LeakedContextRef(String contextName, Object currentLeakedObject, Object lastLeakedObject, T leakedContext) {
        this.mContextName = contextName;
        this.mCurrentLeakedObject = currentLeakedObject;
        this.mLastLeakedObject = lastLeakedObject;
        this.mLeakedContext = leakedContext;
    }

    public String getContextName() {
        return mContextName;
    }

    public Object getCurrentLeakedObject() {
        return mCurrentLeakedObject;
    }

    public Object getLastLeakedObject() {
        return mLastLeakedObject;
    }

    public T getLeakedContext() {
        return mLeakedContext;
    }
}
