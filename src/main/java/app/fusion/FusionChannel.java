package app.fusion;

/**
 * A fusion source that also takes on zf.c_2.
 */
public interface FusionChannel<T> extends FusionSource<T>, zf.c_2 {
}
