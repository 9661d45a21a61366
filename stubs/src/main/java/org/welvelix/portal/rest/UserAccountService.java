/*
 * Stand-in for the portal's REST API: only the members that the social module calls.
 */
package org.welvelix.portal.rest;

import java.util.Locale;

/**
 * Creates and updates the accounts of the organization store. A refusal is an {@link IllegalArgumentException}
 * whose message names the field and the cause, such as {@code USERNAME:ALREADY_EXISTS}.
 */
public interface UserAccountService {

  /**
   * @return the login of the created account
   */
  String createUser(UserAccount account, Locale locale) throws Exception; // NOSONAR

  void updateUser(UserAccount account, Locale locale, String modifier) throws Exception; // NOSONAR

}
