/*
 * Stand-in for the platform's portal container: only the members that the social module calls.
 */
package org.welvelix.container;

import java.util.List;

import org.welvelix.container.configuration.ConfigurationReader;

/**
 * The one container of the portal, booted from the configuration files on the classpath.
 */
public class PortalContainer extends ExoContainer {

  /** The configuration that every jar may hold, read when no other one is named. */
  public static final String             CONFIGURATION = "conf/portal/configuration.xml";

  private static volatile PortalContainer instance;

  /**
   * Starts the portal container from the configuration files at these classpath paths, each read from every
   * jar that holds it, in order: a later component replaces an earlier one of the same key.
   */
  public static synchronized PortalContainer boot(ClassLoader loader, List<String> paths) {
    PortalContainer container = new PortalContainer();
    for (String path : paths) {
      ConfigurationReader.load(container, loader, path);
    }
    instance = container;
    return container;
  }

  /**
   * @throws IllegalStateException when no portal container is started
   */
  public static PortalContainer getInstance() {
    PortalContainer container = instance;
    if (container == null) {
      throw new IllegalStateException("No portal container is started");
    }
    return container;
  }

  public static PortalContainer getInstanceIfPresent() {
    return instance;
  }

  /**
   * Stops the container: it is no longer the portal container.
   */
  public void stop() {
    synchronized (PortalContainer.class) {
      if (instance == this) {
        instance = null;
      }
    }
  }

}
