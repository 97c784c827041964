/*
 * Callback interface that delivers a single boolean outcome to its caller.
 */
package app.callback;

public interface BooleanCallback {
    void onResult(boolean result);
}
