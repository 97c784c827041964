package app.listener;

/**
 * Result of a permission request or of a task that reports only success or failure.
 */
public interface PermissionCallback {
    void onResult(boolean granted);
}
