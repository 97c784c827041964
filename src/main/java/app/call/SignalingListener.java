package app.call;

/**
 * Callbacks for a peer putting the call on hold, resuming it or muting, keyed by the peer's id.
 */
public interface SignalingListener {
    void onRemoteHold(String peerId);
    void onRemoteResume(String peerId);
    void onRemoteMuteChanged(String peerId, boolean muted);
}
