// Stand-in for the IM SDK class com.netease.nimlib.log.NimLogger: writes to android.util.Log.
package com.netease.nimlib.log;

import android.util.Log;

public class NimLogger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
