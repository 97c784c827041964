package functions;

/**
 * A {@link BiConsumer} that may throw an exception.
 *
 * @param <T1> the type of the first input to the operation
 * @param <T2> the type of the second input to the operation
 * @see BiConsumer
 */
public interface ThrowingBiConsumer<T1, T2> {
    /**
     * Any checked exception propagates to the caller unchanged.
     */
    void accept(T1 t1,T2 t2) throws Exception;
}
