/*
 * Stand-in for the platform test kit's container configuration of a test class.
 */
package org.welvelix.component.test;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The configuration units that the container of a test is booted from, in their order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfiguredBy {

  ConfigurationUnit[] value();

}
