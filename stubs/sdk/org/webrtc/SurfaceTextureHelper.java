// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): the capture thread's texture helper; with no camera frames it holds nothing.
package org.webrtc;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
