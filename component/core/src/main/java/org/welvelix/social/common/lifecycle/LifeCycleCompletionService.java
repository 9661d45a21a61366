package org.welvelix.social.common.lifecycle;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.welvelix.container.xml.InitParams;

/**
 * Runs the tasks that follow a change, such as a profile's update, one after the other on a thread of its own,
 * so that the change doesn't wait for them.
 */
public class LifeCycleCompletionService {

  private static final Log      LOG = LogFactory.getLog(LifeCycleCompletionService.class);

  private final ExecutorService executor;

  private int                   unfinishedTasks;

  /**
   * @param initParams the parameters of the component, none of which is read
   */
  public LifeCycleCompletionService(InitParams initParams) {
    // One daemon thread runs the tasks in the order they are added, and it doesn't keep the JVM
    // from exiting.
    this.executor = Executors.newSingleThreadExecutor(task -> {
      Thread thread = new Thread(task, "social-lifecycle-completion");
      thread.setDaemon(true);
      return thread;
    });
  }

  public void addTask(Callable<?> task) {
    synchronized (this) {
      // Counted before the task is queued, so a wait that starts right after this call already
      // sees it.
      unfinishedTasks++;
    }
    executor.execute(() -> {
      try {
        task.call();
      } catch (Exception e) {
        LOG.error("A task of the lifecycle failed", e);
      } finally {
        // Inside the lambda, this is the service, the same monitor that waitAllTaskFinished waits
        // on. The count drops even when the task throws, so a failed task never holds up a wait.
        synchronized (this) {
          unfinishedTasks--;
          notifyAll();
        }
      }
    });
  }

  /**
   * Waits until no task is left unfinished, at most the timeout in milliseconds.
   */
  public synchronized void waitAllTaskFinished(long timeout) {
    long deadline = System.currentTimeMillis() + timeout;
    try {
      // Rechecks after every wake, early or spurious. A timeout of 0 or less returns at once
      // instead of waiting forever as wait(0) would.
      for (long left = timeout; unfinishedTasks > 0 && left > 0; left = deadline - System.currentTimeMillis()) {
        wait(left);
      }
    } catch (InterruptedException e) {
      // The interrupt ends the wait and is kept for the caller.
      Thread.currentThread().interrupt();
    }
  }

}
