// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): the sending side of a transceiver, with one encoding.
package org.webrtc;

import java.util.ArrayList;

public class RtpSender {
    private MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters(new ArrayList<>());

    RtpSender(MediaStreamTrack track) {
        setTrack(track);
    }

    void setTrack(MediaStreamTrack track) {
        this.track = track;
        if (track != null && parameters.encodings.isEmpty()) {
            parameters.encodings.add(new RtpParameters.Encoding());
        }
    }

    public MediaStreamTrack track() {
        return track;
    }

    public RtpParameters getParameters() {
        return parameters.copy();
    }

    public boolean setParameters(RtpParameters parameters) {
        if (parameters == null || parameters.encodings.size() != this.parameters.encodings.size()) {
            return false;
        }
        this.parameters = parameters.copy();
        return true;
    }
}
