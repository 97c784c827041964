/*
 * Delivers a status string, or an integer error code.
 */
package app.callback;

public interface StatusCallback {
    void onStatusReceived(String value);
    void onError(int code);
}
