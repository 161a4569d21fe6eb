// Stand-in for the carrier number-authentication SDK (not served by any registry): the helper's
// reporter; when its logger is enabled the helper logs what it reports (android.util.Log).
package com.mobile.auth.gatewayauth;

public class AuthReporter {
    private volatile boolean loggerEnabled;

    AuthReporter() {
    }

    public void setLoggerEnable(boolean enable) {
        loggerEnabled = enable;
    }

    boolean isLoggerEnabled() {
        return loggerEnabled;
    }
}
