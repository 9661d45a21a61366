/*
 * Stand-in for the portal's password recovery: only the members that the social module calls.
 */
package org.welvelix.web.login.recovery;

/**
 * Changes the password of a user where the accounts are kept.
 */
public interface ChangePasswordConnector {

  void changePassword(String userName, String password) throws Exception; // NOSONAR

}
