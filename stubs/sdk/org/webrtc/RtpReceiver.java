// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): the receiving side of a transceiver; its remote track gets no media.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
