/*
 * Adds one method, requestFusion, which takes an int mode and returns an int.
 */
package app.fusion;

public interface FusionSource<T> extends ElementSource<T> {
    int requestFusion(int mode);
}
