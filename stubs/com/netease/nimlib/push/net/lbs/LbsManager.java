// Stand-in for the IM SDK class com.netease.nimlib.push.net.lbs.LbsManager: hands LBS responses to listeners.
package com.netease.nimlib.push.net.lbs;

import com.netease.nimlib.log.NimLogger;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LbsManager {

    private static final LbsManager instance = new LbsManager();

    private final List<ResponseListener> listeners = new CopyOnWriteArrayList<>();

    private volatile String lastResponse;

    public interface ResponseListener {
        void onResponse(int code, String body);
    }

    public static LbsManager getInstance() {
        return instance;
    }

    public void addResponseListener(ResponseListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Body of the last HTTP 200 response, null before one arrived.
     */
    public String getLastResponse() {
        return lastResponse;
    }

    /**
     * Called by the LBS request with its HTTP code and body. A 200 body is kept as the last
     * response before the listeners run; a listener that throws does not stop the others.
     */
    public void onResponse(int code, String body) {
        if (code == HttpURLConnection.HTTP_OK) {
            lastResponse = body;
        }
        for (ResponseListener listener : listeners) {
            try {
                listener.onResponse(code, body);
            } catch (Throwable e) {
                NimLogger.e("LbsManager", "lbs response listener failed", e);
            }
        }
    }
}
