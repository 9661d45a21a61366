/*
 * Stand-in for the platform's configuration manager: only the members that the social module calls.
 */
package org.welvelix.container.configuration;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads the resources that the configuration names, from the classpath.
 */
public class ConfigurationManager {

  /**
   * @throws FileNotFoundException when the classpath holds no resource at this path
   */
  public InputStream getInputStream(String path) throws Exception { // NOSONAR as the platform's
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    // Classpath only here; the platform's manager also resolves jar: and war: paths.
    InputStream stream = (loader == null ? getClass().getClassLoader() : loader).getResourceAsStream(path);
    if (stream == null) {
      throw new FileNotFoundException("No resource " + path + " on the classpath");
    }
    return stream;
  }

}
