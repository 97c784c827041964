package app.call;

/**
 * Callbacks for peers joining, leaving or changing presence, keyed by user id.
 */
public interface SignalingListener {
    void onPeerJoined(String userId);
    void onPeerLeft(String userId);
    void onPeerStatusChanged(String userId, boolean present);
}
