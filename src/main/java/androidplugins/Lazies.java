package androidplugins;

import io.reactivex.Scheduler;
import io.reactivex.exceptions.Exceptions;

import java.util.concurrent.Callable;

public final class Lazies {

  private Lazies() {
  }

  public static Scheduler lazy(Callable<Scheduler> supplier) {
    if (supplier == null) {
      throw new NullPointerException("scheduler == null");
    }
    try {
      Scheduler scheduler = supplier.call();
      if (scheduler == null) {
        throw new NullPointerException("Scheduler Callable returned null");
      }
      return scheduler;
    } catch (Throwable ex) {
      throw Exceptions.propagate(ex);
    }
  }

  public static Scheduler value(Scheduler scheduler) {
    if (scheduler == null) {
      throw new NullPointerException("scheduler == null");
    }
    return scheduler;
  }
}
