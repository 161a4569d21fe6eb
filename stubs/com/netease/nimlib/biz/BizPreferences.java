// Stand-in for the IM SDK class com.netease.nimlib.biz.BizPreferences: the SDK's own SharedPreferences.
package com.netease.nimlib.biz;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.nimlib.NimCore;

public class BizPreferences {

    private static final String NAME = "NIMSDK_BIZ_PREFERENCES";
    private static final String GLOBAL_CONFIG = "NIMSDK_GLOBAL_CONFIG";
    private static final String KEY_HEART_BEAT_TERM_ENABLED = "K_AOS_HEART_BEAT_TERM_ENABLED";
    private static final String KEY_HEART_BEAT_TERM_INTERVAL = "K_AOS_HEART_BEAT_TERM_INTERVAL";

    /**
     * Preferences of this process, from NimCore's context.
     */
    public static SharedPreferences getPreferences() {
        return NimCore.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Also written to the global config store, where other processes read it.
     */
    public static void setHeartBeatTermEnabled(boolean enabled) {
        getPreferences().edit().putBoolean(KEY_HEART_BEAT_TERM_ENABLED, enabled).commit();
        getGlobalConfig().edit().putBoolean(KEY_HEART_BEAT_TERM_ENABLED, enabled).commit();
    }

    public static boolean isHeartBeatTermEnabled() {
        return getPreferences().getBoolean(KEY_HEART_BEAT_TERM_ENABLED, false);
    }

    /**
     * Also written to the global config store, where other processes read it.
     */
    public static void setHeartBeatTermInterval(long interval) {
        getPreferences().edit().putLong(KEY_HEART_BEAT_TERM_INTERVAL, interval).commit();
        getGlobalConfig().edit().putLong(KEY_HEART_BEAT_TERM_INTERVAL, interval).commit();
    }

    public static long getHeartBeatTermInterval() {
        return getPreferences().getLong(KEY_HEART_BEAT_TERM_INTERVAL, 0L);
    }

    private static SharedPreferences getGlobalConfig() {
        return NimCore.getContext().getSharedPreferences(GLOBAL_CONFIG, Context.MODE_MULTI_PROCESS);
    }
}
