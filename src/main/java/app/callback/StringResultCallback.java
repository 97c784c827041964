/*
 * Delivers a received string result, or an integer error code.
 */
package app.callback;

public interface StringResultCallback {
    void onStringReceived(String text);
    void onError(int code);
}
