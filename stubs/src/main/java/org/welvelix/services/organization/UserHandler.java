/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

/**
 * Reads and writes the users of the organization store.
 */
public interface UserHandler {

  /**
   * @return the user of this name, null when there is none
   */
  User findUserByName(String userName) throws Exception; // NOSONAR

}
