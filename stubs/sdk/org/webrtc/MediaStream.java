// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): a stream of tracks as plan-B observers see it; unified-plan connections of the stand-in report tracks through transceivers instead.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
