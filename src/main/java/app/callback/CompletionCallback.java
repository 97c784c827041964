/*
 * Reports completion: onSuccess with no data, or onError with an integer code.
 */
package app.callback;

public interface CompletionCallback {
    void onSuccess();
    void onError(int code);
}
