/*
 * Stand-in for the platform configuration's value parameter.
 */
package org.welvelix.container.xml;

import lombok.Getter;
import lombok.Setter;

/**
 * A parameter holding one value.
 */
@Getter
@Setter
public class ValueParam extends Parameter {

  private String value;

}
