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
        StringBuilder message = new StringBuilder();
        int from = 0;
        for (Object argument : arguments) {
          int at = format.indexOf("{}", from);
          if (at < 0) {
            break;
          }
          message.append(format, from, at).append(argument);
          from = at + 2;
        }
        log.info(message.append(format.substring(from)));
      }
    };
  }

}
