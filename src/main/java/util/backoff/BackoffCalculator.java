/*
 * Computes growing retry delays: each nextDelay call returns the base delay times the multiplier
 * raised to the number of earlier calls, optionally shifted by random jitter and capped at
 * maxDelay. reset restarts the sequence, and the with methods configure it in a chain.
 */
package util.backoff;

import java.math.BigDecimal;
import java.math.BigInteger;

public class BackoffCalculator {

  private long baseDelay = 100L;
  private long maxDelay = 10_000L;
  private int multiplier = 2;
  private double jitter;

  private int attempts;

  public long nextDelay() {
    // With the defaults the delays are 100, 200, 400 and so on up to the 10000 cap; BigInteger
    // keeps the large powers from overflowing.
    BigInteger candidate = BigInteger.valueOf(baseDelay).multiply(BigInteger.valueOf(multiplier).pow(attempts++));

    if (jitter != 0) {
      double rand = Math.random();
      int modulo = (int) Math.floor(rand * 10);

      BigInteger jitter = BigDecimal.valueOf(rand).multiply(BigDecimal.valueOf(this.jitter)).multiply(new BigDecimal(candidate)).toBigInteger();

      // An even first decimal digit of the random number lowers the delay; an odd one raises it.
      if ((modulo & 1) == 0) {
        candidate = candidate.subtract(jitter);
      } else {
        candidate = candidate.add(jitter);
      }
    }

    return candidate.min(BigInteger.valueOf(maxDelay)).longValue();
  }

  public int getAttempts() {
    return attempts;
  }

  public void reset() {
    attempts = 0;
  }

  public BackoffCalculator withJitter(double jitter) {
    this.jitter = jitter;
    return this;
  }

  public BackoffCalculator withMaxDelay(long maxDelay) {
    this.maxDelay = maxDelay;
    return this;
  }

  public BackoffCalculator withBaseDelay(long baseDelay) {
    this.baseDelay = baseDelay;
    return this;
  }
}
