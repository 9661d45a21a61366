/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

/**
 * Reads the membership types of the organization store.
 */
public interface MembershipTypeHandler {

  /**
   * @return the membership type of this name, null when there is none
   */
  MembershipType findMembershipType(String name) throws Exception; // NOSONAR

}
