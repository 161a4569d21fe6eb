// Stand-in for Firebase Cloud Messaging (the real library needs a Firebase project and Google's
// servers, which can't be had here): issues this installation's registration token, as a completed
// task of the real Play services tasks library. The token is made once (from a random UUID) and
// kept in the application's SharedPreferences, so every call, in this and later processes, gives
// the same one. When no application context can be had it is kept in a static for the process.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS = "stand_in_firebase_messaging";
    private static final String KEY_TOKEN = "registration_token";

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static String processToken;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(installationToken());
    }

    private static synchronized String installationToken() {
        Context app = currentApplication();
        if (app == null) {
            if (processToken == null) {
                processToken = newToken();
            }
            return processToken;
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null || token.isEmpty()) {
            token = processToken != null ? processToken : newToken();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        processToken = token;
        return token;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "") + ":"
                + UUID.randomUUID().toString().replace("-", "");
    }

    /** The running application, from the framework's ActivityThread; null when not reachable. */
    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app instanceof Context ? (Context) app : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
