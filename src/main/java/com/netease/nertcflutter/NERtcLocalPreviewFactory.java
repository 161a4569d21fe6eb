/*
 * Creates the preview platform views that Flutter requests under this view type. Creation
 * arguments arrive decoded by the standard message codec. An optional numeric uid and an optional
 * boolean overlay flag are read from them and passed, along with the shared messenger and view id,
 * to each new view.
 */
package com.netease.nertcflutter;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class NERtcLocalPreviewFactory extends PlatformViewFactory {

    /**
     * The platform view also uses this string as the prefix of its per-view method channel name.
     */
    public static final String VIEW_TYPE = "draderen/nertc_local_preview";
    private final BinaryMessenger messenger;

    public NERtcLocalPreviewFactory(BinaryMessenger messenger) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // A missing uid, a non-map argument or a non-numeric uid leaves uid null, which selects
        // the local preview; {"uid": 42} becomes 42L and a remote canvas.
        Long uid = null;
        boolean overlay = false;
        if (args instanceof Map) {
            Map<?, ?> params = (Map<?, ?>) args;
            Object uidValue = params.get("uid");
            if (uidValue instanceof Number) {
                uid = ((Number) uidValue).longValue();
            }
            Object overlayValue = params.get("overlay");
            // Any non-Boolean overlay value falls back to false.
            if (overlayValue instanceof Boolean) {
                overlay = (Boolean) overlayValue;
            }
        }
        return new NERtcLocalPreviewPlatformView(context, messenger, viewId, uid, overlay);
    }
}
