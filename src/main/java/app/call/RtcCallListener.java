package app.call;

import org.webrtc.VideoTrack;

/**
 * Call session events for the call screen: local and remote video tracks (remote ones with the
 * peer id they belong to), peer connection status, local video pause and resume, and the media
 * changes a peer signals.
 */
public interface RtcCallListener {
    void onVideoResumed();
    void onRemoteVideoMuted();
    void onRemoteAudioUnmuted();
    void onDisplayChanged(boolean videoEnabled);
    void onRemoteAudioMuted();
    void onRemoteVideoUnmuted();
    void onStatusChanged(int status, String peerId);
    void onPeerJoined(String peerId);

    void onRemoveRemoteStream(VideoTrack track, String peerId);
    void onAddRemoteStream(VideoTrack track, String peerId);
    void onLocalStream(VideoTrack track);
    void onPeerLeft(String peerId);
    void onVideoPaused();
}
