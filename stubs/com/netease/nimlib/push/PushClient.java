// Stand-in for the IM SDK class com.netease.nimlib.push.PushClient: the long link client and its foreground state.
package com.netease.nimlib.push;

public class PushClient {

    private static volatile PushClient instance;

    private volatile boolean foreground;

    /**
     * Null until the SDK's start creates the client.
     */
    public static PushClient getInstance() {
        return instance;
    }

    public static void setInstance(PushClient client) {
        instance = client;
    }

    public boolean isForeground() {
        return foreground;
    }

    /**
     * Set as the app moves between foreground and background.
     */
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }
}
