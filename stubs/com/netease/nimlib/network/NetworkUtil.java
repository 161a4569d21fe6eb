// Stand-in for the IM SDK class com.netease.nimlib.network.NetworkUtil: whether a network is up.
package com.netease.nimlib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.netease.nimlib.NimCore;

public class NetworkUtil {

    /**
     * True when ConnectivityManager's active network is connected. No context gives false.
     */
    public static boolean isNetworkConnected() {
        Context context = NimCore.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
