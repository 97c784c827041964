// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): a consumer of video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
