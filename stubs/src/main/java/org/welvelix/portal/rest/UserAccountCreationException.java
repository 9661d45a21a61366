/*
 * Stand-in for the portal's REST API: only the members that the social module calls.
 */
package org.welvelix.portal.rest;

/**
 * The creation of an account that failed or that the store doesn't hold in full; its message says what.
 */
public class UserAccountCreationException extends Exception {

  private static final long serialVersionUID = 1L;

  public UserAccountCreationException(String message, Throwable cause) {
    super(message, cause);
  }

}
