package org.welvelix.social.core.jpa.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @deprecated to be used temporarily
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Deprecated
public @interface MaxQueryNumber {
    /**
     * The value for the query number
     *
     * @return the maximum number of queries
     */
    int value();
}
