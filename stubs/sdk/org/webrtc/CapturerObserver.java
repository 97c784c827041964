// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): the sink a capturer hands its frames to.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
