package org.welvelix.social.common.lifecycle;

import java.util.concurrent.Callable;

import org.welvelix.container.xml.InitParams;

/**
 * Runs each task synchronously so its effect is visible to the test right
 * after it is added.
 */
public class LifeCycleCompletionServiceMock extends LifeCycleCompletionService {

  public LifeCycleCompletionServiceMock(InitParams initParams) {
    super(initParams);
  }

  @Override
  public void addTask(Callable task) {
    // Running the task on the caller's thread means any failure reaches the test at the addTask
    // call instead of being lost in a background executor.
    try {
      task.call();
    } catch (Throwable e) { // NOSONAR
      throw sneakyThrow(e);
    }
  }

  /**
   * Generic rethrow lets a checked exception from call() escape without wrapping, so the test sees
   * the original type; the return type only satisfies the throw at the call site.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable sneakyThrow) throws T {
    throw (T) sneakyThrow;
  }
}
