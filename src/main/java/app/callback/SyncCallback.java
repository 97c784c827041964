package app.callback;

/**
 * Reports a media transfer's progress, saved path and result, each keyed by its message or download id.
 */
public interface SyncCallback {
    void onRangeUpdated(String transferId, int done, int total);
    void onNameChanged(String transferId, String localPath);
    void onStatusChanged(String transferId, int resultCode);
    void onCountChanged(String transferId, int progress);
}
