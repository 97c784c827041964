package functions;

/**
 * A {@link Consumer} that may throw an exception.
 *
 * @param <T> the type of the input to the operation
 * @see Consumer
 */
public interface ThrowingConsumer<T> {
    /**
     * Any checked exception propagates to the caller unchanged.
     */
    void accept(T t) throws Exception;
}
