package org.welvelix.social.core.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Maximum number of queries sent to the database during a test.
 * </p>
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Deprecated()
public @interface MaxQueryNumber {

  // Upper bound on database queries that the annotated test method may send.
  int value();
}
