package org.welvelix.social.core.identity.provider;

import org.welvelix.services.organization.OrganizationService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;

/**
 * The provider of the identities of the groups of the organization store, such as the owners of content.
 */
public class GroupIdentityProvider {

  public static final String        NAME = "group";

  private final OrganizationService organizationService;

  public GroupIdentityProvider(OrganizationService organizationService) {
    this.organizationService = organizationService;
  }

  /**
   * @return a new identity of the group, with an empty profile, null when the store has no such group
   */
  public Identity getIdentityByRemoteId(String groupId) {
    try {
      // This only checks that the group exists. None of its data is copied into the profile.
      if (organizationService.getGroupHandler().findGroupById(groupId) == null) {
        return null;
      }
    } catch (Exception e) {
      // A failure of the store is thrown unchecked, so it can't be taken for a missing group,
      // which gives null.
      throw new IllegalStateException("The group " + groupId + " can't be read", e);
    }
    // Each call makes a new identity, with no id until it is stored.
    Identity identity = new Identity(NAME, groupId);
    identity.setProfile(new Profile(identity));
    return identity;
  }

}
