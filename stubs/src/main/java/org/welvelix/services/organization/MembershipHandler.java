/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

import java.util.Collection;

/**
 * Reads and writes the memberships of the organization store.
 */
public interface MembershipHandler {

  void linkMembership(User user, Group group, MembershipType membershipType, boolean broadcast) throws Exception; // NOSONAR

  Membership removeMembership(String id, boolean broadcast) throws Exception; // NOSONAR

  Collection<Membership> findMembershipsByUser(String userName) throws Exception; // NOSONAR

  Collection<Membership> findMembershipsByUserAndGroup(String userName, String groupId) throws Exception; // NOSONAR

}
