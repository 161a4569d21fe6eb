// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the IM SDK's SDKCache: the process-wide settings filled in when the SDK starts.
 */
public class SDKCache {
    private static Context context;
    private static boolean enableLucene;
    private static boolean searchAccountIdEnabled;

    public static Context getContext() {
        return context;
    }

    /**
     * Also points AppDirs.dataDir at the default data folder under the context's files dir, as the
     * SDK's start does; set AppDirs.dataDir afterwards to use another folder.
     */
    public static void setContext(Context context) {
        SDKCache.context = context;
        if (context != null) {
            AppDirs.dataDir = new File(context.getFilesDir(), "nim").getPath();
        }
    }

    public static boolean isEnableLucene() {
        return enableLucene;
    }

    public static void setEnableLucene(boolean enableLucene) {
        SDKCache.enableLucene = enableLucene;
    }

    public static boolean isSearchAccountIdEnabled() {
        return searchAccountIdEnabled;
    }

    public static void setSearchAccountIdEnabled(boolean searchAccountIdEnabled) {
        SDKCache.searchAccountIdEnabled = searchAccountIdEnabled;
    }
}
