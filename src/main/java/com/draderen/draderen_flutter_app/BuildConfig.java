package com.draderen.draderen_flutter_app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.draderen.draderen_flutter_app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "3.0.8";
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
}
