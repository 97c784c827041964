package flow.streams;

public interface Subscription
{
  void cancel();

  /**
   * Nothing here bounds n; zero or negative counts are left to implementations.
   */
  void request(long n);
}
