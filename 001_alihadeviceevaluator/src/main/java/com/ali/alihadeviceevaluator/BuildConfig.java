package com.ali.alihadeviceevaluator;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.ali.alihadeviceevaluator";
    public static final String BUILD_TYPE = "release";
}
