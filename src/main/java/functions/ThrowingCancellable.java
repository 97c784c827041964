package functions;

/**
 * A cancellable task that may throw an exception.
 *
 * @see Cancellable
 */
public interface ThrowingCancellable {
    /**
     * Cancelling may itself fail with a checked exception.
     */
    void cancel() throws Exception;
}
