// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): a sender/receiver pair of one media section.
package org.webrtc;

public class RtpTransceiver {
    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    String mid;
    boolean stopped;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpSender sender, RtpReceiver receiver) {
        this.mediaType = mediaType;
        this.sender = sender;
        this.receiver = receiver;
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public boolean isStopped() {
        return stopped;
    }
}
