// Stand-in for the IM SDK class com.netease.nimlib.biz.GlobalConfigReader: reads a store shared by all processes.
package com.netease.nimlib.biz;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.nimlib.NimCore;

public class GlobalConfigReader {

    /**
     * The store is the SharedPreferences file of that name, opened for multi-process reads. No
     * context gives the default.
     */
    public static boolean getBoolean(String store, String key, boolean defaultValue) {
        SharedPreferences preferences = open(store);
        return preferences == null ? defaultValue : preferences.getBoolean(key, defaultValue);
    }

    public static long getLong(String store, String key, long defaultValue) {
        SharedPreferences preferences = open(store);
        return preferences == null ? defaultValue : preferences.getLong(key, defaultValue);
    }

    private static SharedPreferences open(String store) {
        Context context = NimCore.getContext();
        return context == null ? null : context.getSharedPreferences(store, Context.MODE_MULTI_PROCESS);
    }
}
