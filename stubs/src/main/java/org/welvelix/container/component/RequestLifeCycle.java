/*
 * Stand-in for the platform's request lifecycle: only the members that the social module calls.
 */
package org.welvelix.container.component;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.welvelix.container.ExoContainer;

/**
 * A request on the current thread: the {@link ComponentRequestLifecycle} components of its container start
 * their request at its begin and end it at its end. Requests nest: only the outermost one of a container
 * starts and ends its components.
 */
public final class RequestLifeCycle {

  private static final ThreadLocal<Deque<ExoContainer>> REQUESTS = ThreadLocal.withInitial(ArrayDeque::new);

  private RequestLifeCycle() {
  }

  public static void begin(ExoContainer container) {
    Deque<ExoContainer> requests = REQUESTS.get();
    boolean outermost = !requests.contains(container);
    requests.push(container);
    if (outermost) {
      start(container);
    }
  }

  /**
   * Ends the latest request begun on this thread.
   */
  public static void end() {
    Deque<ExoContainer> requests = REQUESTS.get();
    ExoContainer container = current(requests);
    requests.pop();
    if (!requests.contains(container)) {
      end(container);
    }
  }

  /**
   * Ends the components' request of the latest request begun on this thread and starts a new one, so that
   * what was done so far is committed.
   */
  public static void restartTransaction() {
    ExoContainer container = current(REQUESTS.get());
    end(container);
    start(container);
  }

  private static ExoContainer current(Deque<ExoContainer> requests) {
    if (requests.isEmpty()) {
      throw new IllegalStateException("No request was begun on this thread");
    }
    return requests.peek();
  }

  private static void start(ExoContainer container) {
    for (ComponentRequestLifecycle component : container.getComponentInstancesOfType(ComponentRequestLifecycle.class)) {
      component.startRequest(container);
    }
  }

  private static void end(ExoContainer container) {
    List<ComponentRequestLifecycle> components = new ArrayList<>(container.getComponentInstancesOfType(
                                                                                    ComponentRequestLifecycle.class));
    // Ended in the reverse order of their start
    Collections.reverse(components);
    for (ComponentRequestLifecycle component : components) {
      component.endRequest(container);
    }
  }

}
