// Stand-in for the NERtc SDK (not served by any registry): the video render interface, holding
// only the scaling type the app sets on its video views.
package com.netease.lava.api;

public interface IVideoRender {
    enum ScalingType {
        SCALE_ASPECT_FILL
    }
}
