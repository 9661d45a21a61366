/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

/**
 * Reads and writes the user profiles of the organization store.
 */
public interface UserProfileHandler {

  /**
   * @return the profile of the user, null when the store has no such user
   */
  UserProfile findUserProfileByName(String userName) throws Exception; // NOSONAR

  /**
   * Stores the attributes of the profile, leaving its user's other attributes as they are.
   */
  void saveUserProfile(UserProfile profile, boolean broadcast) throws Exception; // NOSONAR

}
