package actions;

/**
 * Work held back until the current popup has been dismissed.
 */
public interface PendingAction {
    void run();
}
