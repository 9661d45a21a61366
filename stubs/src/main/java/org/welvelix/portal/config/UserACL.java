/*
 * Stand-in for the portal's access control list: only the members that the social module calls.
 */
package org.welvelix.portal.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.Identity;

/**
 * Answers who administrates the portal, from the memberships kept in the organization store.
 */
public class UserACL {

  /** The group whose members administrate the portal. */
  public static final String        ADMIN_GROUPS = "/platform/administrators";

  /** The user who administrates the portal whatever the memberships. */
  public static final String        SUPER_USER   = "root";

  private final OrganizationService organizationService;

  public UserACL(OrganizationService organizationService) {
    this.organizationService = organizationService;
  }

  public String getAdminGroups() {
    // Fixed here, where the platform's list reads its administrators' groups and super user from
    // its init parameters.
    return ADMIN_GROUPS;
  }

  public String getSuperUser() {
    return SUPER_USER;
  }

  /**
   * @return true for the super user and the members of the administrators' group
   */
  public boolean isAdministrator(Identity identity) {
    return identity != null && (SUPER_USER.equals(identity.getUserId()) || identity.isMemberOf(ADMIN_GROUPS));
  }

  /**
   * @return the security identity of the user, with the groups that the store gives it
   */
  public Identity getUserIdentity(String userName) {
    List<String> groups = new ArrayList<>();
    try {
      Collection<Membership> memberships = organizationService.getMembershipHandler().findMembershipsByUser(userName);
      if (memberships != null) {
        memberships.forEach(membership -> groups.add(membership.getGroupId()));
      }
    } catch (Exception e) {
      throw new IllegalStateException("The memberships of user " + userName + " can't be read", e);
    }
    return new Identity(userName, groups);
  }

}
