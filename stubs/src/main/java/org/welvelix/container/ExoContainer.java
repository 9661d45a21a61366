/*
 * Stand-in for the platform's component container: only the members that the social module calls.
 */
package org.welvelix.container;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.container.spi.ComponentAdapter;
import org.welvelix.container.xml.InitParams;

/**
 * Holds the components of the platform, each under a key: a class, or its name. A component given by its
 * implementation class is created at its first use, through the public constructor with the most parameters
 * that the container resolves by type.
 */
public class ExoContainer {

  private final Map<String, ComponentAdapter<?>> adapters = new LinkedHashMap<>();

  public ExoContainer() {
    registerComponentInstance(ExoContainerContext.class, new ExoContainerContext(this));
  }

  /**
   * Registers a component; a later one replaces an earlier one of the same key.
   */
  public synchronized void registerComponentAdapter(ComponentAdapter<?> adapter) {
    adapters.put(keyName(adapter.getComponentKey()), adapter);
  }

  public void registerComponentInstance(Object key, Object component) {
    registerComponentAdapter(new InstanceAdapter<>(key, component));
  }

  /**
   * Registers a component created at its first use; the parameters are handed to its constructor.
   */
  public void registerComponentImplementation(Object key, Class<?> implementation, InitParams params) {
    registerComponentAdapter(new ConstructorAdapter<>(key, implementation, params));
  }

  public synchronized ComponentAdapter<?> getComponentAdapter(Object key) {
    return adapters.get(keyName(key));
  }

  /**
   * @return the components, in the order of their registration
   */
  public synchronized List<ComponentAdapter<?>> getComponentAdapters() {
    return new ArrayList<>(adapters.values());
  }

  /**
   * @return the component registered under the type, else the first one whose implementation is of the type,
   *         null when there is none
   */
  public <T> T getComponentInstanceOfType(Class<T> type) {
    ComponentAdapter<?> adapter = getComponentAdapter(type);
    if (adapter == null) {
      List<ComponentAdapter<T>> ofType = getComponentAdaptersOfType(type);
      adapter = ofType.isEmpty() ? null : ofType.get(0);
    }
    return adapter == null ? null : type.cast(adapter.getComponentInstance());
  }

  /**
   * @return the components whose implementation is of the type, in the order of their registration
   */
  @SuppressWarnings("unchecked")
  public <T> List<ComponentAdapter<T>> getComponentAdaptersOfType(Class<T> type) {
    List<ComponentAdapter<T>> result = new ArrayList<>();
    for (ComponentAdapter<?> adapter : getComponentAdapters()) {
      if (type.isAssignableFrom(adapter.getComponentImplementation())) {
        result.add((ComponentAdapter<T>) adapter);
      }
    }
    return result;
  }

  /**
   * @return the components that are instances of the type, in the order of their registration
   */
  public <T> List<T> getComponentInstancesOfType(Class<T> type) {
    return getComponentAdaptersOfType(type).stream().map(ComponentAdapter::getComponentInstance).toList();
  }

  /**
   * @return the name of a key: the name of a class, or the key itself
   */
  public static String keyName(Object key) {
    return key instanceof Class<?> type ? type.getName() : String.valueOf(key);
  }

  private record InstanceAdapter<T>(Object key, T instance) implements ComponentAdapter<T> {

    @Override
    public Object getComponentKey() {
      return key;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends T> getComponentImplementation() {
      return (Class<? extends T>) instance.getClass();
    }

    @Override
    public T getComponentInstance() {
      return instance;
    }
  }

  /**
   * Creates its instance at the first use, with the components of the container as constructor arguments.
   */
  private final class ConstructorAdapter<T> implements ComponentAdapter<T> {

    private final Object     key;

    private final Class<T>   implementation;

    private final InitParams params;

    private T                instance;

    private ConstructorAdapter(Object key, Class<T> implementation, InitParams params) {
      this.key = key;
      this.implementation = implementation;
      this.params = params == null ? new InitParams() : params;
    }

    @Override
    public Object getComponentKey() {
      return key;
    }

    @Override
    public Class<? extends T> getComponentImplementation() {
      return implementation;
    }

    @Override
    public synchronized T getComponentInstance() {
      if (instance == null) {
        instance = create();
      }
      return instance;
    }

    private T create() {
      Constructor<?>[] constructors = implementation.getConstructors();
      Arrays.sort(constructors, Comparator.comparingInt(Constructor<?>::getParameterCount).reversed());
      for (Constructor<?> constructor : constructors) {
        Object[] arguments = resolve(constructor.getParameterTypes());
        if (arguments != null) {
          try {
            return implementation.cast(constructor.newInstance(arguments));
          } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Component " + keyName(key) + " can't be created", e);
          }
        }
      }
      throw new IllegalStateException("No constructor of " + implementation.getName() + " can be resolved");
    }

    /**
     * @return the arguments for these parameter types, null when one of them has no component
     */
    private Object[] resolve(Class<?>[] types) {
      Object[] arguments = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        arguments[i] = types[i] == InitParams.class ? params : getComponentInstanceOfType(types[i]);
        if (arguments[i] == null) {
          return null; // NOSONAR an unresolved constructor is told from an empty one
        }
      }
      return arguments;
    }
  }

}
