/*
 * Stand-in for the platform's annotation of the methods that run in a transaction of the JPA service.
 */
package io.melbetro.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the method in a transaction on the current thread's EntityManager: it joins the one under way, else
 * {@link ContainerTransactionalAspect} begins one, commits it after the method and rolls it back when the
 * method throws.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ContainerTransactional {

  /**
   * @return true when the method's writes are committed or rolled back as a whole
   */
  boolean atomic() default false;

}
