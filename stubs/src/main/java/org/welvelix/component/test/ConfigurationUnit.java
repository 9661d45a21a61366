/*
 * Stand-in for the platform test kit's configuration unit.
 */
package org.welvelix.component.test;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A configuration file of a test's container, at a classpath path.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface ConfigurationUnit {

  ContainerScope scope();

  String path();

}
