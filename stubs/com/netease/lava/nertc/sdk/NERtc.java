// Stand-in for the NERtc SDK (not served by any registry): the engine singleton, holding only the
// local and remote video canvases. Rules: binding a view answers 0 and remembers it; a remote uid
// must be positive (else -2, nothing changes); a null view releases that canvas and answers 0 if
// one was bound, -3 if there was none. The getters tell which view each canvas shows.
package com.netease.lava.nertc.sdk;

import com.netease.lava.nertc.sdk.video.NERtcVideoView;

import java.util.HashMap;
import java.util.Map;

public class NERtc {
    private static final int OK = 0;
    private static final int ERR_INVALID_UID = -2;
    private static final int ERR_NO_CANVAS = -3;

    private static final NERtc INSTANCE = new NERtc();

    private NERtcVideoView localView;
    private final Map<Long, NERtcVideoView> remoteViews = new HashMap<>();

    private NERtc() {
    }

    public static NERtc getInstance() {
        return INSTANCE;
    }

    public synchronized int setupLocalVideoCanvas(NERtcVideoView view) {
        if (view == null) {
            boolean had = localView != null;
            localView = null;
            return had ? OK : ERR_NO_CANVAS;
        }
        localView = view;
        return OK;
    }

    public synchronized int setupRemoteVideoCanvas(NERtcVideoView view, long uid) {
        if (uid <= 0) {
            return ERR_INVALID_UID;
        }
        if (view == null) {
            return remoteViews.remove(uid) != null ? OK : ERR_NO_CANVAS;
        }
        remoteViews.put(uid, view);
        return OK;
    }

    public synchronized NERtcVideoView getLocalVideoView() {
        return localView;
    }

    public synchronized NERtcVideoView getRemoteVideoView(long uid) {
        return remoteViews.get(uid);
    }
}
