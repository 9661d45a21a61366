/*
 * Stand-in for the platform's Spring kernel bridge, the base class of the Spring Boot applications that run
 * inside the portal container.
 */
package io.melbetro.spring.kernel;

import io.melbetro.spring.kernel.model.SpringBeanComponentAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.spi.ComponentAdapter;

/**
 * The base class of an application of the portal: it starts the Spring Boot application of its subclass
 * inside the portal container. The container's components are beans named by their key, created at their
 * first use; each bean of the application is registered back in the container as a
 * {@link SpringBeanComponentAdapter}, so that the container's look-ups by type reach it.
 */
public abstract class PortalApplicationContextInitializer
    implements ApplicationContextInitializer<ConfigurableApplicationContext> {

  private static final Log               LOG = LogFactory.getLog(PortalApplicationContextInitializer.class);

  private ExoContainer                   container;

  private ConfigurableApplicationContext applicationContext;

  /**
   * Starts the application of this class inside the container.
   */
  public ConfigurableApplicationContext start(ExoContainer container) {
    this.container = container;
    SpringApplication application = new SpringApplication(getClass());
    application.setMainApplicationClass(getClass());
    application.addInitializers(this);
    applicationContext = application.run();
    List<String> registered = new ArrayList<>();
    for (String name : applicationContext.getBeanDefinitionNames()) {
      BeanDefinition definition = applicationContext.getBeanFactory().getBeanDefinition(name);
      Class<?> type = applicationContext.getType(name);
      if (definition.getRole() == BeanDefinition.ROLE_APPLICATION && type != null
          && container.getComponentAdapter(name) == null) {
        container.registerComponentAdapter(beanAdapter(name, type));
        registered.add(name);
      }
    }
    LOG.info("Beans of " + getClass().getSimpleName() + " registered in the portal container: " + registered);
    return applicationContext;
  }

  private <T> SpringBeanComponentAdapter<T> beanAdapter(String name, Class<T> type) {
    return new SpringBeanComponentAdapter<>(getClass().getName(),
                                            name,
                                            type,
                                            () -> applicationContext.getBean(name, type));
  }

  /**
   * Publishes the container's components as beans of the application, before its refresh.
   */
  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void initialize(ConfigurableApplicationContext context) {
    BeanDefinitionRegistry registry = (BeanDefinitionRegistry) context.getBeanFactory();
    List<String> published = new ArrayList<>();
    for (ComponentAdapter<?> adapter : container.getComponentAdapters()) {
      String name = ExoContainer.keyName(adapter.getComponentKey());
      RootBeanDefinition definition = new RootBeanDefinition((Class) adapter.getComponentImplementation(),
                                                             (Supplier) adapter::getComponentInstance);
      // Created at its first use, as in the container
      definition.setLazyInit(true);
      registry.registerBeanDefinition(name, definition);
      published.add(name);
    }
    LOG.info("Portal container components published as beans of " + getClass().getSimpleName() + ": " + published);
  }

}
