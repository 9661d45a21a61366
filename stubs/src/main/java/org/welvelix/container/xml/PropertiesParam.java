/*
 * Stand-in for the platform configuration's properties parameter.
 */
package org.welvelix.container.xml;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parameter holding named properties.
 */
public class PropertiesParam extends Parameter {

  private final Map<String, String> properties = new LinkedHashMap<>();

  public String getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, String value) {
    properties.put(name, value);
  }

}
