/*
 * Empty generic interface with no methods; FusionSource extends it as a base type.
 */
package app.fusion;

public interface ElementSource<T> {
}
