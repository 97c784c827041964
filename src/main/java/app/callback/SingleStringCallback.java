/*
 * Delivers one string value, with no separate error path.
 */
package app.callback;

public interface SingleStringCallback {
    void onValueReceived(String value);
}
