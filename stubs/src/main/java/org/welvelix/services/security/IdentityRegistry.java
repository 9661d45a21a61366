/*
 * Stand-in for the platform's registry of the security identities of the users signed in: only the members that
 * the social module calls.
 */
package org.welvelix.services.security;

import org.welvelix.portal.config.UserACL;
import org.welvelix.services.organization.OrganizationService;

/**
 * The identities of the users signed in. Signing in is the host's part, which is not in this module: here every
 * user of the organization store counts as signed in, with the groups that the store gives.
 */
public class IdentityRegistry {

  private final OrganizationService organizationService;

  private final UserACL             userACL;

  public IdentityRegistry(OrganizationService organizationService, UserACL userACL) {
    this.organizationService = organizationService;
    this.userACL = userACL;
  }

  /**
   * @return the identity of the user, null when the store has no such user
   */
  public Identity getIdentity(String userId) {
    try {
      if (organizationService.getUserHandler().findUserByName(userId) == null) {
        return null;
      }
    } catch (Exception e) {
      throw new IllegalStateException("The user " + userId + " can't be read", e);
    }
    return userACL.getUserIdentity(userId);
  }

}
