/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

/**
 * Reads and writes the users of the organization store.
 */
public interface UserHandler {

  /**
   * @return a new user of this name, not stored until it is created with {@link #createUser}
   */
  User createUserInstance(String userName);

  /**
   * Stores a new user; the {@link UserEventListener}s are told when broadcast is true.
   */
  void createUser(User user, boolean broadcast) throws Exception; // NOSONAR

  /**
   * @return the user of this name, null when there is none
   */
  User findUserByName(String userName) throws Exception; // NOSONAR

  /**
   * @return the user of this name when it has this status, null when there is none
   */
  User findUserByName(String userName, UserStatus status) throws Exception; // NOSONAR

  /**
   * @return the user of this e-mail, null when there is none
   */
  User findUserByEmail(String email) throws Exception; // NOSONAR

  /**
   * Stores the names and e-mail of the user, and its password when it carries one.
   */
  void saveUser(User user, boolean broadcast) throws Exception; // NOSONAR

  void setEnabled(String userName, boolean enabled, boolean broadcast) throws Exception; // NOSONAR

  /**
   * Removes the user with its profile and memberships.
   *
   * @return the removed user, null when there was none
   */
  User removeUser(String userName, boolean broadcast) throws Exception; // NOSONAR

  /**
   * @return true when the store holds the user with this password
   */
  boolean authenticate(String userName, String password) throws Exception; // NOSONAR

}
