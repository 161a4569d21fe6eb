/*
 * Wraps an NERtc video view in a full-size FrameLayout and binds it to the SDK at construction. It
 * binds as the local canvas when uid is null, or as the canvas of that remote uid otherwise. The
 * SDK's return code is stored, and Dart can read it through the per-view channel's getSetupResult
 * call. On dispose, the channel handler is detached and the same kind of canvas is reset to null.
 */
package com.netease.nertcflutter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.netease.lava.api.IVideoRender;
import com.netease.lava.nertc.sdk.NERtc;
import com.netease.lava.nertc.sdk.video.NERtcVideoView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

class NERtcLocalPreviewPlatformView implements PlatformView {

    private final FrameLayout container;
    private final NERtcVideoView videoView;
    private final MethodChannel channel;
    /**
     * Holds the setup call's return code, or -1 if the call threw; it is fixed at construction, so
     * every getSetupResult call returns the same value.
     */
    private final int setupResult;
    private final Long uid;

    NERtcLocalPreviewPlatformView(Context context, BinaryMessenger messenger, int viewId, Long uid, boolean zOrderMediaOverlay) {
        container = new FrameLayout(context);
        videoView = new NERtcVideoView(context);
        // Each view gets its own channel, for example "draderen/nertc_local_preview/3" for view id 3.
        channel = new MethodChannel(messenger, NERtcLocalPreviewFactory.VIEW_TYPE + "/" + viewId);
        this.uid = uid;

        videoView.setScalingType(IVideoRender.ScalingType.SCALE_ASPECT_FILL);
        videoView.setZOrderMediaOverlay(zOrderMediaOverlay);
        // Only the local preview (uid null) is mirrored.
        videoView.setMirror(uid == null);

        container.addView(videoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        int code;
        try {
            if (uid == null) {
                code = NERtc.getInstance().setupLocalVideoCanvas(videoView);
            } else {
                code = NERtc.getInstance().setupRemoteVideoCanvas(videoView, uid);
            }
            Log.i(TAG, "setup video canvas uid=" + uid + " overlay=" + zOrderMediaOverlay + " code=" + code);
        } catch (Throwable th) {
            code = -1;
            Log.e(TAG, "setup video canvas failed", th);
        }
        setupResult = code;

        channel.setMethodCallHandler((call, result) -> {
            if ("getSetupResult".equals(call.method)) {
                result.success(setupResult);
            } else {
                // Any method name other than getSetupResult gets notImplemented.
                result.notImplemented();
            }
        });
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        // The handler is removed first so that no Dart call is served after disposal.
        channel.setMethodCallHandler(null);
        try {
            // The stored uid selects the same local or remote canvas that was bound at
            // construction; failures are ignored because dispose has no caller to report them to.
            if (uid == null) {
                NERtc.getInstance().setupLocalVideoCanvas(null);
            } else {
                NERtc.getInstance().setupRemoteVideoCanvas(null, uid);
            }
        } catch (Throwable ignored) {
        }
    }

    private static final String TAG = "NERtcLocalPreview";
}
