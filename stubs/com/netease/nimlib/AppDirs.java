// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib;

/**
 * Stand-in for the IM SDK's AppDirs: the SDK's data folder. SDKCache.setContext sets it to a
 * folder under the context's files dir; it may be assigned directly.
 */
public class AppDirs {
    public static String dataDir;
}
