package app.callback;

/**
 * Carries details, a separate id, or an error code.
 */
public interface DetailsCallback {
    void onDetailsLoaded(String name, String status, String avatarPath, int onlineState);
    void onIdReceived(String id);
    void onError(int code);
}
