/*
 * Stand-in for the platform's container context: only the members that the social module calls.
 */
package org.welvelix.container;

/**
 * Gives a component the container that it lives in.
 */
public class ExoContainerContext {

  private final ExoContainer container;

  public ExoContainerContext(ExoContainer container) {
    this.container = container;
  }

  public ExoContainer getContainer() {
    return container;
  }

}
