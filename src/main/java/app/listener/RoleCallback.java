package app.listener;

/**
 * Receives the user's role in a channel, or -1 / -1000 when it could not be read.
 */
public interface RoleCallback {
    void onRole(int role);
}
