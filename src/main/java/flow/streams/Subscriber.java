/*
 * Callback interface that receives a Listener on subscription, each item of type T, and a
 * completion or error signal.
 */
package flow.streams;

public interface Subscriber<T> {

    void onSubscribe(Listener subscription);

    void onNext(T item);

    void onComplete();

    void onError(Throwable error);
}
