// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): an audio track that plays and records nothing.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
