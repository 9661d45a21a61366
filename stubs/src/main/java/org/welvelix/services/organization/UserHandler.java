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

}
