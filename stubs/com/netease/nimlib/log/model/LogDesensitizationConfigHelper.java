// Part of the stand-in for the IM SDK, which no registry serves (see README); the class comment says what it stands for.
package com.netease.nimlib.log.model;

/**
 * Stand-in for the IM SDK's LogDesensitizationConfigHelper: whether logs may go to logcat.
 */
public class LogDesensitizationConfigHelper {
    private static boolean printToLogcat = true;

    public static boolean printToLogcat() {
        return printToLogcat;
    }

    public static void setPrintToLogcat(boolean printToLogcat) {
        LogDesensitizationConfigHelper.printToLogcat = printToLogcat;
    }
}
