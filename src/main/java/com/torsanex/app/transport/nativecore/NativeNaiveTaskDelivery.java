package com.torsanex.app.transport.nativecore;

import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;

/** Hands tasks off to a poster or worker, running cleanup when the hand-off does not succeed. */
final class NativeNaiveTaskDelivery {
  private NativeNaiveTaskDelivery() {}

  /** Runs {@code cleanup} when there is no poster or it does not accept the delivered task. */
  static boolean postOrCleanup(Poster poster, Runnable delivered, Runnable cleanup) {
    Objects.requireNonNull(delivered, "delivered");
    Objects.requireNonNull(cleanup, "cleanup");
    if (poster != null) {
      try {
        if (poster.post(delivered)) {
          return true;
        }
      } catch (RuntimeException uncertain) {
        // A failing post is treated as not delivered.
      }
    }
    cleanup.run();
    return false;
  }

  /** Hands {@code cleanup} to the worker, or runs it inline when the worker rejects it. */
  static boolean executeOrRun(Worker worker, Runnable cleanup) {
    Objects.requireNonNull(worker, "worker");
    Objects.requireNonNull(cleanup, "cleanup");
    try {
      worker.execute(cleanup);
      return true;
    } catch (RejectedExecutionException expectedDuringClose) {
      cleanup.run();
      return false;
    }
  }

  interface Poster {
    boolean post(Runnable task);
  }

  interface Worker {
    void execute(Runnable task) throws RejectedExecutionException;
  }
}
