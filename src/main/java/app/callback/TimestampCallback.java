/*
 * Delivers a timestamp as a long, or an integer error code.
 */
package app.callback;

public interface TimestampCallback {
    void onTimeReceived(long timestamp);
    void onError(int code);
}
