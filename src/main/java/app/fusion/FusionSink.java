package app.fusion;

/**
 * A fusion source that is also a Disposable.
 */
public interface FusionSink<T> extends FusionSource<T>, io.reactivex.disposables.Disposable {
}
