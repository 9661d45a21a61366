/*
 * Stand-in for the platform test kit's container bootstrap: only the members that the social module calls.
 */
package org.welvelix.component.test;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.container.PortalContainer;

/**
 * Boots the portal container from the configuration units that classes name with {@link ConfiguredBy}, or
 * from the portal configuration of every jar when none is named.
 */
public class KernelBootstrap {

  private final ClassLoader     loader;

  private final List<String>    paths = new ArrayList<>();

  private PortalContainer       container;

  public KernelBootstrap(ClassLoader loader) {
    this.loader = loader;
  }

  public void addConfiguration(Class<?> configuredClass) {
    ConfiguredBy configuredBy = configuredClass.getAnnotation(ConfiguredBy.class);
    if (configuredBy != null) {
      for (ConfigurationUnit unit : configuredBy.value()) {
        paths.add(unit.path());
      }
    }
  }

  public void boot() {
    container = PortalContainer.boot(loader, paths.isEmpty() ? List.of(PortalContainer.CONFIGURATION) : paths);
  }

  public void dispose() {
    if (container != null) {
      container.stop();
      container = null;
    }
  }

}
