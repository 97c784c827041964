/*
 * Declares an empty generic interface with two type parameters and no methods.
 */
package functions;

public interface ThrowingBiCallback<T1, T2> {
}
