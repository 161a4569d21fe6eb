// Stand-in for the IM SDK class com.netease.nimlib.NimCore: holds what the SDK's start would fill in.
package com.netease.nimlib;

import android.content.Context;

import com.netease.nimlib.sdk.SDKOptions;

public class NimCore {

    /**
     * Options the caller falls back to when no options were given or only SDKOptions.DEFAULT.
     */
    public static volatile SDKOptions fallbackOptions;

    private static volatile Context context;
    private static volatile SDKOptions sdkOptions;
    private static volatile String appKey;
    private static volatile boolean preventAnrDefault;
    private static volatile boolean preventServiceAnrDefault;
    private static volatile int fcsMultipartThresholdDefault = 10;
    private static final NetworkTimings networkTimings = new NetworkTimings();

    public static NetworkTimings getNetworkTimings() {
        return networkTimings;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The application context when the held context gives one, else the held context itself.
     */
    public static Context getAppContext() {
        Context current = context;
        if (current == null) {
            return null;
        }
        Context app = current.getApplicationContext();
        return app != null ? app : current;
    }

    public static void setContext(Context context) {
        NimCore.context = context;
    }

    /**
     * The options given at start, null before.
     */
    public static SDKOptions getSdkOptions() {
        return sdkOptions;
    }

    public static void setSdkOptions(SDKOptions options) {
        sdkOptions = options;
    }

    /**
     * Never null: the options given at start, else SDKOptions.DEFAULT.
     */
    public static SDKOptions getOptions() {
        SDKOptions options = sdkOptions;
        return options != null ? options : SDKOptions.DEFAULT;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        NimCore.appKey = appKey;
    }

    public static boolean isPreventAnrDefault() {
        return preventAnrDefault;
    }

    public static void setPreventAnrDefault(boolean value) {
        preventAnrDefault = value;
    }

    public static boolean isPreventServiceAnrDefault() {
        return preventServiceAnrDefault;
    }

    public static void setPreventServiceAnrDefault(boolean value) {
        preventServiceAnrDefault = value;
    }

    public static int getFcsMultipartThresholdDefault() {
        return fcsMultipartThresholdDefault;
    }

    public static void setFcsMultipartThresholdDefault(int value) {
        fcsMultipartThresholdDefault = value;
    }

    /**
     * Network timeouts of the SDK. The base timeout is 5000 ms until changed.
     */
    public static class NetworkTimings {
        private volatile long baseTimeout = 5000L;

        public long getBaseTimeout() {
            return baseTimeout;
        }

        public void setBaseTimeout(long baseTimeout) {
            this.baseTimeout = baseTimeout;
        }
    }
}
