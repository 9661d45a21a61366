/*
 * Stand-in for the platform's listener service: only the members that the social module calls.
 */
package org.welvelix.services.listener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;

/**
 * Sends an event to the {@link Listener} components of its name in the container, in the order of their
 * registration. A failing listener is logged; it neither fails the sender nor keeps the others from the event.
 */
public class ListenerService {

  private static final Log   LOG = LogFactory.getLog(ListenerService.class);

  private final ExoContainer container;

  public ListenerService(ExoContainerContext containerContext) {
    this.container = containerContext.getContainer();
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public <S, D> void broadcast(String name, S source, D data) {
    Event<S, D> event = new Event<>(name, source, data);
    // Listeners come from container components here, not from the platform's addListener plugins.
    for (Listener listener : container.getComponentInstancesOfType(Listener.class)) {
      if (name.equals(listener.getName())) {
        try {
          listener.onEvent(event);
        } catch (Exception e) {
          LOG.error("The listener " + listener.getClass().getName() + " failed on the event " + name, e);
        }
      }
    }
  }

}
