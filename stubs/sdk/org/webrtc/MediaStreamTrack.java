// Stand-in for the WebRTC media engine (a device-level host; its native library does not load on the JVM): a media track; it carries no media, it only keeps its id, kind and enabled state.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private boolean enabled = true;
    private State state = State.LIVE;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enabled) {
        if (state == State.ENDED) {
            return false;
        }
        this.enabled = enabled;
        return true;
    }

    public State state() {
        return state;
    }

    public void dispose() {
        state = State.ENDED;
    }

    MediaType mediaType() {
        return "video".equals(kind) ? MediaType.MEDIA_TYPE_VIDEO : MediaType.MEDIA_TYPE_AUDIO;
    }

    public enum State {
        LIVE, ENDED
    }

    public enum MediaType {
        MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO
    }
}
