/*
 * Stand-in for the platform's aspect that applies @ContainerTransactional, woven at compile time.
 */
package io.melbetro.common;

import jakarta.persistence.EntityTransaction;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;

/**
 * Runs each {@link ContainerTransactional} method in a transaction on the current thread's EntityManager of
 * {@link EntityManagerService}: joins the active one, else begins one, commits it after the method, rolls it
 * back when the method throws, then runs the {@link TransactionCallbacks} registered meanwhile. Without a
 * started container, the method runs as it is.
 */
@Aspect
public class ContainerTransactionalAspect {

  @Around("execution(@io.melbetro.common.ContainerTransactional * *(..))")
  public Object inTransaction(ProceedingJoinPoint joinPoint) throws Throwable {
    ExoContainer container = ExoContainerContext.getCurrentContainerIfPresent();
    if (container == null) {
      // No container is started, as in a unit test of mocks: there is no EntityManager to run it in
      return joinPoint.proceed();
    }
    EntityTransaction transaction = container.getComponentInstanceOfType(EntityManagerService.class)
                                             .getEntityManager()
                                             .getTransaction();
    if (transaction.isActive()) {
      return joinPoint.proceed();
    }
    transaction.begin();
    TransactionCallbacks.open();
    try {
      Object result = joinPoint.proceed();
      transaction.commit();
      return result;
    } catch (Throwable e) {
      if (transaction.isActive()) {
        transaction.rollback();
      }
      throw e;
    } finally {
      TransactionCallbacks.drain();
    }
  }

}
