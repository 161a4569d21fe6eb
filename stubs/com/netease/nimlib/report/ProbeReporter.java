// Stand-in for the IM SDK class com.netease.nimlib.report.ProbeReporter: keeps and logs probe reports.
package com.netease.nimlib.report;

import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.push.net.lbs.LinkAddress;

public class ProbeReporter {

    private static LinkAddress startAddress;
    private static int startCount;
    private static LinkAddress resultAddress;
    private static String resultCountryCode;
    private static int resultCode;
    private static String resultDescription;
    private static boolean resultSuccess;
    private static int resultCount;

    public static synchronized void reportProbeStart(LinkAddress address) {
        startAddress = address;
        startCount++;
        NimLogger.d("ProbeReporter", "probe start: " + address);
    }

    public static synchronized void reportProbeResult(LinkAddress address, String countryCode, int code, String description, boolean success) {
        resultAddress = address;
        resultCountryCode = countryCode;
        resultCode = code;
        resultDescription = description;
        resultSuccess = success;
        resultCount++;
        NimLogger.d("ProbeReporter", "probe result: " + address + ", countryCode=" + countryCode
                + ", code=" + code + ", success=" + success + ", description=" + description);
    }

    public static synchronized LinkAddress getStartAddress() {
        return startAddress;
    }

    public static synchronized int getStartCount() {
        return startCount;
    }

    public static synchronized LinkAddress getResultAddress() {
        return resultAddress;
    }

    public static synchronized String getResultCountryCode() {
        return resultCountryCode;
    }

    public static synchronized int getResultCode() {
        return resultCode;
    }

    public static synchronized String getResultDescription() {
        return resultDescription;
    }

    public static synchronized boolean isResultSuccess() {
        return resultSuccess;
    }

    public static synchronized int getResultCount() {
        return resultCount;
    }

    /**
     * Forgets everything kept so far.
     */
    public static synchronized void reset() {
        startAddress = null;
        startCount = 0;
        resultAddress = null;
        resultCountryCode = null;
        resultCode = 0;
        resultDescription = null;
        resultSuccess = false;
        resultCount = 0;
    }
}
