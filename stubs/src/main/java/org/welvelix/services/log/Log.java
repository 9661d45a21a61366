/*
 * Stand-in for the platform's logging API: only the members that the social module calls.
 */
package org.welvelix.services.log;

/**
 * A logger whose messages take their arguments in the places marked {}.
 */
public interface Log {

  void info(String format, Object... arguments);

}
