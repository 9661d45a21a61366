/*
 * Stand-in for the platform configuration's init parameters of a component.
 */
package org.welvelix.container.xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters that the configuration gives a component, by name.
 */
public class InitParams {

  private final Map<String, Parameter> params = new LinkedHashMap<>();

  /**
   * Adds a parameter; a later one replaces an earlier one of the same name.
   */
  public void addParam(Parameter param) {
    params.put(param.getName(), param);
  }

  /**
   * @return the value parameter of this name, null when there is none
   */
  public ValueParam getValueParam(String name) {
    return params.get(name) instanceof ValueParam param ? param : null;
  }

  /**
   * @return the properties parameter of this name, null when there is none
   */
  public PropertiesParam getPropertiesParam(String name) {
    return params.get(name) instanceof PropertiesParam param ? param : null;
  }

}
