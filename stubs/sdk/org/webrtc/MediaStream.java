// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): a stream of remote tracks; a connection reports each new one to onAddStream after their tracks to onAddTrack.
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
