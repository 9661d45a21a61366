/*
 * Stand-in for the platform's exception of an object that is not found.
 */
package org.welvelix.commons.exception;

/**
 * Thrown when the object asked for does not exist, or is not to be shown to who asks.
 */
public class ObjectNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public ObjectNotFoundException(String message) {
    super(message);
  }

}
