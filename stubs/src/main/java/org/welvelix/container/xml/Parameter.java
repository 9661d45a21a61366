/*
 * Stand-in for the base of the platform configuration's init parameters.
 */
package org.welvelix.container.xml;

import lombok.Getter;
import lombok.Setter;

/**
 * A named parameter of a component's configuration.
 */
@Getter
@Setter
public abstract class Parameter {

  private String name;

}
