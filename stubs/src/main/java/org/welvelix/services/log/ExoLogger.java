/*
 * Stand-in for the platform's logging API: only the members that the social module calls.
 */
package org.welvelix.services.log;

import org.apache.commons.logging.LogFactory;

/**
 * Gives the loggers, written through Commons Logging.
 */
public final class ExoLogger {

  private ExoLogger() {
  }

  public static Log getLogger(Class<?> type) {
    org.apache.commons.logging.Log log = LogFactory.getLog(type);
    return (format, arguments) -> {
      if (log.isInfoEnabled()) {
        log.info(String.format(format.replace("%", "%%").replace("{}", "%s"), arguments));
      }
    };
  }

}
