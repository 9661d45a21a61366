/*
 * Stand-in for the platform's exception of an object that exists already.
 */
package org.welvelix.commons;

/**
 * Thrown when an object is created under a name or key that another one holds already.
 */
public class ObjectAlreadyExistsException extends Exception {

  private static final long serialVersionUID = 1L;

  public ObjectAlreadyExistsException(String message) {
    super(message);
  }

}
