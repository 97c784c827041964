/*
 * Single-method callback with no arguments; implementers react in onClose.
 */
package app.listener;

public interface CloseListener {
    void onClose();
}
