// Stand-in for the face verification SDK (not served by any registry): install, this device's meta
// information, the custom UI setting and verify. It holds no liveness/face engine, so verify always
// answers through the callback that verification cannot run on this device (never a pass); the
// sub-code names what this device lacks (install, front camera, camera permission, or the engine).
package com.alipay.face.api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ZIMFacade {
    /** Code of every verify answer: verification cannot run on this device. */
    private static final int CODE_NOT_SUPPORTED = 1001;
    /** Code of a verify call made with a blank certifyId or without callback/activity. */
    private static final int CODE_INVALID_ARGUMENT = 1002;

    private static volatile Context installedContext;
    private static volatile String customUi;

    private final Activity activity;

    ZIMFacade(Activity activity) {
        this.activity = activity;
    }

    /** Records the application context; later calls replace it. */
    public static void install(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        Context app = context.getApplicationContext();
        installedContext = app != null ? app : context;
    }

    /** This device's facts, as a JSON object text, taken from Build and the given Context. */
    public static String getMetaInfos(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceType", "android");
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("brand", Build.BRAND);
            json.put("model", Build.MODEL);
            json.put("device", Build.DEVICE);
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("sdkInt", Build.VERSION.SDK_INT);
            String[] abis = Build.SUPPORTED_ABIS;
            json.put("abi", abis != null && abis.length > 0 ? abis[0] : "");
            json.put("locale", Locale.getDefault().toLanguageTag());
            if (context != null) {
                json.put("appName", context.getPackageName());
                try {
                    PackageInfo info = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0);
                    json.put("appVersion", info.versionName == null ? "" : info.versionName);
                } catch (Exception ignored) {
                    json.put("appVersion", "");
                }
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                json.put("screenWidth", dm.widthPixels);
                json.put("screenHeight", dm.heightPixels);
                json.put("screenDensity", dm.density);
                PackageManager pm = context.getPackageManager();
                json.put("hasFrontCamera", pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
            }
            json.put("installed", installedContext != null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * Keeps a custom UI configuration. Answers true when it is a JSON object (kept), false
     * otherwise (the previous one stays).
     */
    public static boolean setCustomUI(String configuration) {
        if (configuration == null) {
            return false;
        }
        try {
            new JSONObject(configuration);
        } catch (JSONException e) {
            return false;
        }
        customUi = configuration;
        return true;
    }

    /** Answers through the callback (on the calling thread) that verification cannot run here. */
    public void verify(String certifyId, boolean useMsgBox, Map<String, String> params, ZIMCallback callback) {
        if (callback == null) {
            return;
        }
        ZIMResponse response = new ZIMResponse();
        Map<String, Object> ext = new HashMap<>();
        ext.put("certifyId", certifyId == null ? "" : certifyId);
        ext.put("useMsgBox", useMsgBox);
        String subCode;
        String subMessage;
        if (certifyId == null || certifyId.trim().isEmpty() || activity == null) {
            response.code = CODE_INVALID_ARGUMENT;
            response.reason = "invalid argument";
            subCode = "INVALID_ARGUMENT";
            subMessage = certifyId == null || certifyId.trim().isEmpty()
                    ? "certifyId is empty" : "no activity";
        } else {
            response.code = CODE_NOT_SUPPORTED;
            response.reason = "face verification cannot run on this device";
            PackageManager pm = activity.getPackageManager();
            if (installedContext == null) {
                subCode = "NOT_INSTALLED";
                subMessage = "ZIMFacade.install was not called";
            } else if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                subCode = "NO_FRONT_CAMERA";
                subMessage = "this device has no front camera";
            } else if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                subCode = "NO_CAMERA_PERMISSION";
                subMessage = "camera permission is not granted";
            } else {
                subCode = "NO_LIVENESS_ENGINE";
                subMessage = "no face liveness engine is present on this device";
            }
        }
        ext.put("retCodeSub", subCode);
        ext.put("retMessageSub", subMessage);
        response.retMessageSub = subMessage;
        response.extInfo = ext;
        callback.response(response);
    }
}
