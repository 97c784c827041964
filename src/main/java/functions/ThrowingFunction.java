package functions;

/**
 * A {@link Function} that may throw an exception.
 *
 * @param <T> the type of the input to the operation
 * @param <R> the type of the result of the operation
 * @see Function
 */
public interface ThrowingFunction<T, R> {
    /**
     * Any checked exception propagates to the caller unchanged.
     */
    R apply(T t) throws Exception;
}
