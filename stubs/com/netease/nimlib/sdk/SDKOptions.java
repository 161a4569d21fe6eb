// Stand-in for the IM SDK class com.netease.nimlib.sdk.SDKOptions: options given at the SDK's start.
package com.netease.nimlib.sdk;

public class SDKOptions {

    public static final SDKOptions DEFAULT = new SDKOptions();

    /**
     * Null means no override.
     */
    public Integer singleProcessUiConfigMode;

    public Integer singleProcessPushConfigMode;

    public V2RoomLinkLbsReuseMode v2RoomLinkLbsReuseMode;

    public NetworkConfig networkConfig;

    public NetworkConfig getNetworkConfig() {
        return networkConfig;
    }
}
