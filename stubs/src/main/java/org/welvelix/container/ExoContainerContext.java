/*
 * Stand-in for the platform's container context: only the members that the social module calls.
 */
package org.welvelix.container;

/**
 * Gives a component the container that it lives in, and a thread its current container: the one set on the
 * thread unless it is a stopped portal container, else the portal container.
 */
public class ExoContainerContext {

  private static final ThreadLocal<ExoContainer> CURRENT = new ThreadLocal<>();

  private final ExoContainer                     container;

  public ExoContainerContext(ExoContainer container) {
    this.container = container;
  }

  public ExoContainer getContainer() {
    return container;
  }

  /**
   * @return the current container, null when none is set and no portal container is started
   */
  public static ExoContainer getCurrentContainerIfPresent() {
    ExoContainer container = CURRENT.get();
    // A portal container that was stopped is no longer current: the one started since is
    return container == null || container instanceof PortalContainer && container != PortalContainer.getInstanceIfPresent()
        ? PortalContainer.getInstanceIfPresent()
        : container;
  }

  /**
   * @throws IllegalStateException when there is no current container
   */
  public static ExoContainer getCurrentContainer() {
    ExoContainer container = getCurrentContainerIfPresent();
    if (container == null) {
      throw new IllegalStateException("No container is current and no portal container is started");
    }
    return container;
  }

  /**
   * Sets the container of this thread; null unsets it.
   */
  public static void setCurrentContainer(ExoContainer container) {
    if (container == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(container);
    }
  }

  /**
   * @return the component of this type in the current container, null when there is none
   */
  public static <T> T getService(Class<T> type) {
    return getCurrentContainer().getComponentInstanceOfType(type);
  }

}
