package flow.streams;

public interface Subscriber<T> {

    /**
     * Hands over the Subscription this subscriber later uses to request items or cancel.
     */
    void onSubscribe(Subscription subscription);

    void onNext(T item);

    void onComplete();

    void onError(Throwable error);
}
