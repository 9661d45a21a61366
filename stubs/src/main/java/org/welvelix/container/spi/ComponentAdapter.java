/*
 * Stand-in for the platform container's component adapter: only the members that the social module calls.
 */
package org.welvelix.container.spi;

/**
 * A component of the container: its key, its implementation class, and its instance.
 */
public interface ComponentAdapter<T> {

  Object getComponentKey();

  Class<? extends T> getComponentImplementation();

  /**
   * @return the instance of the component, created at the first call
   */
  T getComponentInstance();

}
