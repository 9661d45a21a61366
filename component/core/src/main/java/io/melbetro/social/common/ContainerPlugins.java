package io.melbetro.social.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.spi.ComponentAdapter;

/**
 * Reads the plugins of a type that the current container holds, in the order of their class names, so that
 * the order doesn't depend on the order of registration.
 */
public final class ContainerPlugins {

  private static final Log LOG = LogFactory.getLog(ContainerPlugins.class);

  private ContainerPlugins() {
  }

  /**
   * @return the accepted plugins of the type; one that can't be created or read is left out
   */
  public static <T> List<T> getPlugins(Class<T> type, Predicate<T> accepted) {
    // Outside a container there are no adapters, and the result is an empty list.
    ExoContainer container = ExoContainerContext.getCurrentContainerIfPresent();
    List<ComponentAdapter<T>> adapters = new ArrayList<>();
    if (container != null) {
      adapters.addAll(container.getComponentAdaptersOfType(type));
    }
    // The sort is stable, so two adapters with the same implementation class keep their
    // registration order.
    adapters.sort(Comparator.comparing(adapter -> adapter.getComponentImplementation().getName()));
    List<T> plugins = new ArrayList<>();
    for (ComponentAdapter<T> adapter : adapters) {
      try {
        T plugin = adapter.getComponentInstance();
        if (accepted.test(plugin)) {
          plugins.add(plugin);
        }
      } catch (RuntimeException e) {
        LOG.warn("The plugin " + adapter.getComponentKey() + " can't be read", e);
      }
    }
    return plugins;
  }

}
