package com.wang.wangssxz;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.wang.wangssxz";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String UMENG_APPKEY = "YOUR_UMENG_APPKEY";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
