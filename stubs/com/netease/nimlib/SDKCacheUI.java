// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib;

/**
 * Stand-in for the IM SDK's SDKCacheUI: holds the account logged in.
 */
public class SDKCacheUI {
    private static String account;

    public static String getAccount() {
        return account;
    }

    public static void setAccount(String account) {
        SDKCacheUI.account = account;
    }
}
