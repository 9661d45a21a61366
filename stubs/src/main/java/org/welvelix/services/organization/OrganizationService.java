/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

/**
 * The organization store: users, their profiles, groups, membership types and memberships, each reached
 * through its handler.
 */
public interface OrganizationService {

  UserHandler getUserHandler();

  UserProfileHandler getUserProfileHandler();

  GroupHandler getGroupHandler();

  MembershipTypeHandler getMembershipTypeHandler();

  MembershipHandler getMembershipHandler();

}
