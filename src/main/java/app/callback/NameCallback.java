/*
 * Delivers a received name string, or an integer error code.
 */
package app.callback;

public interface NameCallback {
    void onNameReceived(String name);
    void onError(int code);
}
