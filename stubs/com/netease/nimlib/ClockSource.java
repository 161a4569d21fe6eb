// Stand-in for the IM SDK class com.netease.nimlib.ClockSource: the wall clock.
package com.netease.nimlib;

public class ClockSource {

    private static final ClockSource instance = new ClockSource();

    public static ClockSource getInstance() {
        return instance;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
