package app.fusion;

/**
 * A fusion source that also takes on ha.b_2.
 */
public interface FusionSink<T> extends FusionSource<T>, ha.b_2 {
}
