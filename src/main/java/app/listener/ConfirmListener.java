/*
 * Callback interface with three no-argument methods: onConfirm, onCancel and onRetry.
 */
package app.listener;

public interface ConfirmListener {
    void onConfirm();
    void onCancel();
    void onRetry();
}
