/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

import java.util.Collection;

/**
 * Reads and writes the memberships of the organization store; the {@link MembershipEventListener}s are told of
 * the changes when broadcast is true.
 */
public interface MembershipHandler {

  void linkMembership(User user, Group group, MembershipType membershipType, boolean broadcast) throws Exception; // NOSONAR

  Membership removeMembership(String id, boolean broadcast) throws Exception; // NOSONAR

  Collection<Membership> findMembershipsByUser(String userName) throws Exception; // NOSONAR

  Collection<Membership> findMembershipsByUserAndGroup(String userName, String groupId) throws Exception; // NOSONAR

  /**
   * @return the membership of this type of the user in the group, null when there is none
   */
  Membership findMembershipByUserGroupAndType(String userName, String groupId, String type) throws Exception; // NOSONAR

  /**
   * Tells this listener too of the changes, until it is removed.
   */
  void addMembershipEventListener(MembershipEventListener listener);

  void removeMembershipEventListener(MembershipEventListener listener);

}
