// Stand-in for the IM SDK enum com.netease.nimlib.sdk.V2RoomLinkLbsReuseMode: how a room link reuses LBS results.
package com.netease.nimlib.sdk;

public enum V2RoomLinkLbsReuseMode {

    DEFAULT(0),
    ENABLED(1),
    DISABLED(2);

    private final int value;

    V2RoomLinkLbsReuseMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static boolean isValidValue(int value) {
        for (V2RoomLinkLbsReuseMode mode : values()) {
            if (mode.value == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown value gives DEFAULT.
     */
    public static V2RoomLinkLbsReuseMode fromValue(int value) {
        for (V2RoomLinkLbsReuseMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return DEFAULT;
    }
}
