/*
 * Stand-in for the platform's listener API: a listener.
 */
package org.welvelix.services.listener;

/**
 * A container component told of the events of its name that {@link ListenerService} broadcasts.
 */
public abstract class Listener<S, D> {

  /**
   * @return the name of the events that it listens to
   */
  public abstract String getName();

  public abstract void onEvent(Event<S, D> event) throws Exception; // NOSONAR a listener may fail with any cause

}
