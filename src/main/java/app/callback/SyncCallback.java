package app.callback;

/**
 * Reports per-contact changes, each one keyed by its contact id.
 */
public interface SyncCallback {
    void onRangeUpdated(String contactId, int first, int last);
    void onNameChanged(String contactId, String newName);
    void onStatusChanged(String contactId, int newStatus);
    void onCountChanged(String contactId, int newCount);
}
