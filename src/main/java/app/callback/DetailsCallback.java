/*
 * Delivers file details (URL, local paths, size), a received id, or an error code.
 */
package app.callback;

public interface DetailsCallback {
    void onDetailsLoaded(String fileUrl, String localPath, String thumbPath, int fileSize);
    void onIdReceived(String id);
    void onError(int code);
}
