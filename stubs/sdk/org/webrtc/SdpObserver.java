// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): callbacks of SDP creation and application.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
