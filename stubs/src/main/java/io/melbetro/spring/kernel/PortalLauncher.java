/*
 * Stand-in for the host that runs the portal: boots the portal container and starts an application in it.
 */
package io.melbetro.spring.kernel;

import java.util.List;

import org.welvelix.container.PortalContainer;

/**
 * Boots the portal container from the classpath configuration, starts the application class named on the
 * command line inside it, and runs until the process is stopped.
 */
public final class PortalLauncher {

  private PortalLauncher() {
  }

  public static void main(String[] args) throws Exception { // NOSONAR a launcher fails with its cause
    if (args.length != 1) {
      throw new IllegalArgumentException("Usage: PortalLauncher <application class>");
    }
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    PortalContainer container = PortalContainer.boot(loader, List.of(PortalContainer.CONFIGURATION));
    Class<?> applicationClass = Class.forName(args[0], true, loader);
    Object application = applicationClass.getDeclaredConstructor().newInstance();
    ((PortalApplicationContextInitializer) application).start(container);
    // Runs until the process is stopped; Spring closes the application at the JVM's shutdown
    Thread.currentThread().join();
  }

}
