package functions;

/**
 * A {@link BiFunction} that may throw an exception.
 *
 * @param <T1> the type of the first input to the operation
 * @param <T2> the type of the second input to the operation
 * @param <R> the type of the result of the operation
 * @see BiFunction
 */
public interface ThrowingBiFunction<T1, T2, R> {
    /**
     * Any checked exception propagates to the caller unchanged.
     */
    R apply(T1 t1, T2 t2) throws Exception;
}
