// Stand-in for the carrier number-authentication SDK (not served by any registry): the one-tap
// login helper. It has no connection to a carrier gateway, so it never issues a number or a login
// token. It answers from this device's state: the environment is available only with a ready SIM
// (TelephonyManager) and cellular data (a cellular network in ConnectivityManager, or the mobile
// data switch on). Results are JSON texts with "code", "msg", "requestId" and, when the SIM names
// its operator, "vendorName". Callbacks run on the calling thread.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class PhoneNumberAuthHelper {
    private static final String TAG = "PhoneNumberAuthHelper";

    /** No non-blank SDK key was given through setAuthSDKInfo. */
    private static final String CODE_NO_SDK_INFO = "600900";
    /** The SIM is absent or not ready. */
    private static final String CODE_NO_SIM = "600901";
    /** No cellular data: no cellular network and the mobile data switch is off. */
    private static final String CODE_NO_CELLULAR_DATA = "600902";
    /** The environment is fine, but this build has no carrier gateway to ask. */
    private static final String CODE_NO_GATEWAY = "600903";

    private static PhoneNumberAuthHelper instance;

    private Context context;
    private final AuthReporter reporter = new AuthReporter();
    private TokenResultListener authListener;
    private String sdkInfo;
    private AuthUIConfig authUIConfig;
    private boolean pageShowing;
    private boolean userControlsCancel;
    private boolean useDayLight;
    private boolean landscapeFullScreen;
    private boolean hideNavigationBar;
    private boolean expandCheckedScope;
    private boolean checkboxHidden;
    private boolean checkboxChecked;
    private String privacyOneName;
    private String privacyOneUrl;
    private String privacyTwoName;
    private String privacyTwoUrl;

    private PhoneNumberAuthHelper(Context context) {
        this.context = context;
    }

    /**
     * One helper per process; a later call reads the device through the context it is given, and
     * one with a listener replaces the listener.
     */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        Context app = context.getApplicationContext();
        if (instance == null) {
            instance = new PhoneNumberAuthHelper(app != null ? app : context);
        } else {
            instance.context = app != null ? app : context;
        }
        if (listener != null) {
            instance.setAuthListener(listener);
        }
        return instance;
    }

    public synchronized void setAuthSDKInfo(String info) {
        sdkInfo = info == null ? null : info.trim();
    }

    public synchronized void setAuthListener(TokenResultListener listener) {
        authListener = listener;
    }

    public synchronized void setAuthUIConfig(AuthUIConfig config) {
        authUIConfig = config;
    }

    public AuthReporter getReporter() {
        return reporter;
    }

    /** True only with a ready SIM and cellular data on this device. */
    public boolean checkEnvAvailable() {
        return environmentFailure(context) == null;
    }

    /** Pre-fetching the number: always answers onTokenFailed with why it cannot be done here. */
    public void accelerateLoginPage(int timeout, PreLoginResultListener listener) {
        if (listener == null) {
            return;
        }
        String[] failure = loginFailure(context);
        String json = result(failure[0], failure[1]);
        log("accelerateLoginPage failed: " + json);
        listener.onTokenFailed(json);
    }

    /**
     * Starts the login page (onTokenSuccess with the start-page code, no token), then reports
     * through onTokenFailed why no token can be had. The page stays up until quitLoginPage.
     */
    public void getLoginToken(Context ctx, int timeout) {
        TokenResultListener listener;
        synchronized (this) {
            pageShowing = true;
            listener = authListener;
        }
        String started = result(ResultCode.CODE_START_AUTHPAGE_SUCCESS, "auth page started");
        String[] failure = loginFailure(ctx != null ? ctx : context);
        String failed = result(failure[0], failure[1]);
        log("getLoginToken: " + started + " then " + failed);
        if (listener != null) {
            listener.onTokenSuccess(started);
            listener.onTokenFailed(failed);
        }
    }

    /** Closes the login page; if one was up, reports the user-cancel code. */
    public void quitLoginPage() {
        TokenResultListener listener;
        synchronized (this) {
            if (!pageShowing) {
                return;
            }
            pageShowing = false;
            listener = authListener;
        }
        String json = result(ResultCode.CODE_ERROR_USER_CANCEL, "user cancelled the auth page");
        log("quitLoginPage: " + json);
        if (listener != null) {
            listener.onTokenFailed(json);
        }
    }

    public synchronized void userControlAuthPageCancel() {
        userControlsCancel = true;
    }

    public synchronized void setAuthPageUseDayLight(boolean dayLight) {
        useDayLight = dayLight;
    }

    public synchronized void keepAuthPageLandscapeFullSreen(boolean fullScreen) {
        landscapeFullScreen = fullScreen;
    }

    public synchronized void keepAllPageHideNavigationBar() {
        hideNavigationBar = true;
    }

    public synchronized void expandAuthPageCheckedScope(boolean expand) {
        expandCheckedScope = expand;
    }

    public synchronized void setAuthCheckboxHidden(boolean hidden) {
        checkboxHidden = hidden;
    }

    public synchronized void setAuthCheckboxCheckedState(boolean checked) {
        checkboxChecked = checked;
    }

    public synchronized void setPrivacyOne(String name, String url) {
        privacyOneName = name;
        privacyOneUrl = url;
    }

    public synchronized void setPrivacyTwo(String name, String url) {
        privacyTwoName = name;
        privacyTwoUrl = url;
    }

    /** {code, msg} of why no number/token can be had: key, SIM, cellular data, then the gateway. */
    private String[] loginFailure(Context ctx) {
        String info;
        synchronized (this) {
            info = sdkInfo;
        }
        if (info == null || info.isEmpty()) {
            return new String[] {CODE_NO_SDK_INFO, "SDK key is not set (setAuthSDKInfo)"};
        }
        String[] env = environmentFailure(ctx);
        if (env != null) {
            return env;
        }
        return new String[] {CODE_NO_GATEWAY, "no carrier gateway is reachable from this build"};
    }

    /** Null when the SIM is ready and cellular data is there, else {code, msg}. */
    private static String[] environmentFailure(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        boolean simReady;
        try {
            simReady = tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
        } catch (RuntimeException e) {
            simReady = false;
        }
        if (!simReady) {
            return new String[] {CODE_NO_SIM, "no SIM card is ready on this device"};
        }
        if (!hasCellularData(ctx, tm)) {
            return new String[] {CODE_NO_CELLULAR_DATA, "cellular data is not available on this device"};
        }
        return null;
    }

    private static boolean hasCellularData(Context ctx, TelephonyManager tm) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            try {
                for (Network network : cm.getAllNetworks()) {
                    NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true;
                    }
                }
            } catch (RuntimeException ignored) {
                // no access to the network list: fall through to the data switch
            }
        }
        if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                return tm.isDataEnabled();
            } catch (RuntimeException ignored) {
                return false;
            }
        }
        return false;
    }

    private String result(String code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("msg", msg);
            json.put("requestId", UUID.randomUUID().toString());
            String vendor = operatorName();
            if (vendor != null && !vendor.trim().isEmpty()) {
                json.put("vendorName", vendor.trim());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    private String operatorName() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
                return null;
            }
            return tm.getSimOperatorName();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void log(String message) {
        if (reporter.isLoggerEnabled()) {
            Log.d(TAG, message);
        }
    }
}
