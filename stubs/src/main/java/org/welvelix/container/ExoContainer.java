/*
 * Stand-in for the platform's component container: only the members that the social module calls.
 */
package org.welvelix.container;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the components of the platform, each under a key.
 */
public class ExoContainer {

  private final Map<Object, Object> components = new LinkedHashMap<>();

  /**
   * Registers a component under its key; a later one replaces an earlier one of the same key.
   */
  public synchronized void registerComponentInstance(Object key, Object component) {
    components.put(key, component);
  }

  /**
   * @return the components that are instances of the type, in the order of their registration
   */
  public synchronized <T> List<T> getComponentInstancesOfType(Class<T> type) {
    List<T> result = new ArrayList<>();
    for (Object component : components.values()) {
      if (type.isInstance(component)) {
        result.add(type.cast(component));
      }
    }
    return result;
  }

}
