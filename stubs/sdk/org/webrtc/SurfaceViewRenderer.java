// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): a SurfaceView that takes video frames; no GL renders them, the first one is reported to the renderer events.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private boolean initialized;
    private boolean firstFrameRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, new GlRectDrawer());
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes, GlRectDrawer drawer) {
        this.rendererEvents = rendererEvents;
        this.firstFrameRendered = false;
        this.initialized = true;
    }

    public void release() {
        initialized = false;
        rendererEvents = null;
    }

    public void clearImage() {
        firstFrameRendered = false;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (!initialized || frame == null) {
            return;
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            if (rendererEvents != null) {
                rendererEvents.onFirstFrameRendered();
            }
        }
    }
}
