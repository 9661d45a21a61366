/*
 * Stand-in for the platform's Spring kernel bridge: the container component of a Spring bean.
 */
package io.melbetro.spring.kernel.model;

import java.util.function.Supplier;

import org.welvelix.container.spi.ComponentAdapter;

/**
 * A bean of a Spring application registered in the portal container, so that the container's look-ups by
 * type reach it; its instance is asked of the application at each use.
 */
public class SpringBeanComponentAdapter<T> implements ComponentAdapter<T> {

  /** The name of the Spring application that holds the bean */
  private final String      applicationName;

  private final Object      key;

  private final Class<T>    beanClass;

  private final Supplier<T> bean;

  public SpringBeanComponentAdapter(String applicationName, Object key, Class<T> beanClass, Supplier<T> bean) {
    this.applicationName = applicationName;
    this.key = key;
    this.beanClass = beanClass;
    this.bean = bean;
  }

  @Override
  public Object getComponentKey() {
    return key;
  }

  @Override
  public Class<? extends T> getComponentImplementation() {
    return beanClass;
  }

  @Override
  public T getComponentInstance() {
    return bean.get();
  }

}
