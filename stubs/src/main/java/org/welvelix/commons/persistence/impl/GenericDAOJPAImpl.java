/*
 * Stand-in for the platform's base of the JPA DAOs: only the members that their users call.
 */
package org.welvelix.commons.persistence.impl;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

import java.util.function.Function;

import org.welvelix.container.ExoContainerContext;

/**
 * A DAO over the current thread's EntityManager of {@link EntityManagerService}. A write joins the transaction
 * under way, else runs in its own, committed at once.
 */
public class GenericDAOJPAImpl<E> {

  protected EntityManager getEntityManager() {
    return ExoContainerContext.getService(EntityManagerService.class).getEntityManager();
  }

  public E create(E entity) {
    return write(entityManager -> {
      entityManager.persist(entity);
      return entity;
    });
  }

  public E update(E entity) {
    return write(entityManager -> entityManager.merge(entity));
  }

  public void delete(E entity) {
    write(entityManager -> {
      entityManager.remove(entity);
      return entity;
    });
  }

  private E write(Function<EntityManager, E> work) {
    EntityManager entityManager = getEntityManager();
    EntityTransaction transaction = entityManager.getTransaction();
    if (transaction.isActive()) {
      return work.apply(entityManager);
    }
    transaction.begin();
    try {
      E result = work.apply(entityManager);
      transaction.commit();
      return result;
    } catch (RuntimeException e) {
      if (transaction.isActive()) {
        transaction.rollback();
      }
      throw e;
    }
  }

}
