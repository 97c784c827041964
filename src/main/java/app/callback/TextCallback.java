/*
 * Delivers a received text string, or an integer error code.
 */
package app.callback;

public interface TextCallback {
    void onTextReceived(String text);
    void onError(int code);
}
