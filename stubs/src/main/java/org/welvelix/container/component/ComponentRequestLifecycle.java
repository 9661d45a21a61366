/*
 * Stand-in for the platform's request lifecycle of a component.
 */
package org.welvelix.container.component;

import org.welvelix.container.ExoContainer;

/**
 * A component that joins the requests of {@link RequestLifeCycle}: it is told when a request of its container
 * starts and ends on the current thread.
 */
public interface ComponentRequestLifecycle {

  void startRequest(ExoContainer container);

  void endRequest(ExoContainer container);

}
