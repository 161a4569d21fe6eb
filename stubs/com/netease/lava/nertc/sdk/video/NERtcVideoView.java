// Stand-in for the NERtc SDK (not served by any registry): the Android view a video canvas is
// drawn into. It keeps the scaling type, media-overlay z-order and mirror settings it is given
// (readable through the getters); it draws nothing itself.
package com.netease.lava.nertc.sdk.video;

import android.content.Context;
import android.view.View;

import com.netease.lava.api.IVideoRender;

public class NERtcVideoView extends View {
    private IVideoRender.ScalingType scalingType;
    private boolean zOrderMediaOverlay;
    private boolean mirror;

    public NERtcVideoView(Context context) {
        super(context);
    }

    public void setScalingType(IVideoRender.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        this.zOrderMediaOverlay = isMediaOverlay;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public IVideoRender.ScalingType getScalingType() {
        return scalingType;
    }

    public boolean isZOrderMediaOverlay() {
        return zOrderMediaOverlay;
    }

    public boolean isMirror() {
        return mirror;
    }
}
