/*
 * Stand-in for the platform's registry of the work to run when a transaction completes.
 */
package io.melbetro.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs work once the transaction that {@link ContainerTransactionalAspect} began on the current thread
 * completes, after its commit or rollback.
 */
public final class TransactionCallbacks {

  // The callbacks of the transaction under way on this thread; none when no transaction was begun
  private static final ThreadLocal<List<Runnable>> CALLBACKS = new ThreadLocal<>();

  private TransactionCallbacks() {
  }

  /**
   * Runs the callback when the current transaction completes, at once when none is active.
   */
  public static void afterCompletion(Runnable callback) {
    List<Runnable> callbacks = CALLBACKS.get();
    if (callbacks == null) {
      callback.run();
    } else {
      callbacks.add(callback);
    }
  }

  /**
   * Starts collecting the callbacks of the transaction begun on this thread.
   */
  static void open() {
    CALLBACKS.set(new ArrayList<>());
  }

  /**
   * Stops collecting and runs the callbacks collected, in their order.
   */
  static void drain() {
    List<Runnable> callbacks = CALLBACKS.get();
    CALLBACKS.remove();
    if (callbacks != null) {
      callbacks.forEach(Runnable::run);
    }
  }

}
