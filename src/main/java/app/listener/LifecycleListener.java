/*
 * Callback with three no-argument methods: onStart, onComplete and onClose.
 */
package app.listener;

public interface LifecycleListener {
    void onComplete();
    void onClose();
    void onStart();
}
