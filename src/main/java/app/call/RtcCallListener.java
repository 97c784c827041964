package app.call;

import org.webrtc.VideoTrack;

/**
 * Call lifecycle, media toggle, error and track events; tracks are reported with the peer id they
 * belong to, while removal passes only the track.
 */
public interface RtcCallListener {
    void onCallStarted();
    void onCallEnded();
    void onVideoToggled();
    void onAudioToggled(boolean badNet);
    void onScreenShareStopped();
    void onCallFailed();
    void onErrorReported(int code, String message);
    void onMessageReceived(String message);

    void onLocalTrackAdded(VideoTrack track, String peerId);
    void onRemoteTrackAdded(VideoTrack track, String peerId);
    void onTrackRemoved(VideoTrack track);
    void onPeerRemoved(String peerId);
    void onCameraSwitched();
}
