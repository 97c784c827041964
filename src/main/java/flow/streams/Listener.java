/*
 * Handle passed to Subscriber.onSubscribe, through which the subscriber can request an amount n or
 * cancel.
 */
package flow.streams;

public interface Listener
{
  void cancel();

  void request(long n);
}
