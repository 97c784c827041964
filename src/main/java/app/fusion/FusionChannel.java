package app.fusion;

/**
 * A fusion source that is also a reactive-streams Subscription.
 */
public interface FusionChannel<T> extends FusionSource<T>, org.reactivestreams.Subscription {
}
