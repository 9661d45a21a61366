/*
 * Stand-in for the platform's JPA service: only the members that the social module calls.
 */
package org.welvelix.commons.persistence.impl;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.hibernate.cfg.AvailableSettings;
import org.hibernate.jpa.HibernatePersistenceConfiguration;

import org.welvelix.commons.api.persistence.DataInitializer;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.component.ComponentRequestLifecycle;
import org.welvelix.container.xml.InitParams;

/**
 * Gives the current thread its EntityManager, on the one persistence unit of the entity classes that the
 * {@link EntityClassesPlugin} components of the container name, over the datasource that JNDI gives under the
 * value parameter {@code datasource}. The schema comes from Hibernate when the unit is built. The EntityManager
 * joins the requests of the request lifecycle: a transaction still active at the end of a request is committed,
 * and the EntityManager closed.
 */
public class EntityManagerService implements ComponentRequestLifecycle, DataInitializer {

  private final ThreadLocal<EntityManager> entityManagers = new ThreadLocal<>();

  private final ExoContainer               container;

  private final String                     dataSourceName;

  private EntityManagerFactory             entityManagerFactory;

  public EntityManagerService(ExoContainerContext containerContext, InitParams params) {
    this.container = containerContext.getContainer();
    this.dataSourceName = params.getValueParam("datasource").getValue();
  }

  /**
   * @return the EntityManager of the current thread, opened when it has none
   */
  public EntityManager getEntityManager() {
    EntityManager entityManager = entityManagers.get();
    if (entityManager == null) {
      entityManager = getEntityManagerFactory().createEntityManager();
      entityManagers.set(entityManager);
    }
    return entityManager;
  }

  @Override
  public void startRequest(ExoContainer container) {
    getEntityManager();
  }

  @Override
  public void endRequest(ExoContainer container) {
    EntityManager entityManager = entityManagers.get();
    if (entityManager == null) {
      return;
    }
    entityManagers.remove();
    try {
      EntityTransaction transaction = entityManager.getTransaction();
      if (transaction.isActive() && transaction.getRollbackOnly()) {
        transaction.rollback();
      } else if (transaction.isActive()) {
        transaction.commit();
      }
    } finally {
      entityManager.close();
    }
  }

  private synchronized EntityManagerFactory getEntityManagerFactory() {
    if (entityManagerFactory == null) {
      HibernatePersistenceConfiguration configuration = new HibernatePersistenceConfiguration("exo-pu");
      for (EntityClassesPlugin plugin : container.getComponentInstancesOfType(EntityClassesPlugin.class)) {
        for (String className : plugin.getClassNames()) {
          configuration.managedClass(loadClass(className));
        }
      }
      try {
        configuration.property(AvailableSettings.JAKARTA_NON_JTA_DATASOURCE,
                               new InitialContext().lookup(dataSourceName));
      } catch (NamingException e) {
        throw new IllegalStateException("The datasource " + dataSourceName + " can't be found", e);
      }
      configuration.property(AvailableSettings.HBM2DDL_AUTO, "update");
      entityManagerFactory = configuration.createEntityManagerFactory();
    }
    return entityManagerFactory;
  }

  private static Class<?> loadClass(String className) {
    try {
      return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException("The entity class " + className + " can't be found", e);
    }
  }

}
