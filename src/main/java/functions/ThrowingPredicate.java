package functions;

/**
 * A {@link Predicate} that may throw an exception.
 *
 * @param <T> the type of the input to the predicate
 * @see Predicate
 */
public interface ThrowingPredicate<T> {
    /**
     * An exception here means no result, as distinct from false.
     */
    boolean test(T t) throws Exception;
}
