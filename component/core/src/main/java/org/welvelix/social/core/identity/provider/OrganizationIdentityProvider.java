package org.welvelix.social.core.identity.provider;

import java.util.Map;

import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserProfile;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;

/**
 * The provider of the identities of the users of the organization store: their profile comes from the user and
 * from its profile in the store.
 */
public class OrganizationIdentityProvider {

  public static final String        NAME = "organization";

  private final OrganizationService organizationService;

  public OrganizationIdentityProvider(OrganizationService organizationService) {
    this.organizationService = organizationService;
  }

  /**
   * @return a new identity of the user, enabled as the user is, with its profile, null when the store has no such
   *         user
   */
  public Identity getIdentityByRemoteId(String remoteId) {
    // Any failure, also one while reading the user's profile, becomes an IllegalStateException
    // naming the user. Only a missing user gives null.
    try {
      User user = organizationService.getUserHandler().findUserByName(remoteId);
      if (user == null) {
        return null;
      }
      Identity identity = new Identity(NAME, remoteId);
      // A disabled user gives a disabled identity.
      identity.setEnable(user.isEnabled());
      Profile profile = new Profile(identity);
      populateProfile(profile, user);
      identity.setProfile(profile);
      return identity;
    } catch (Exception e) {
      throw new IllegalStateException("The user " + remoteId + " can't be read", e);
    }
  }

  /**
   * Sets on the profile the names and e-mail of the user, and the attributes of its profile in the store but the
   * account kind, which only the platform sets.
   */
  public void populateProfile(Profile profile, User user) throws Exception { // NOSONAR
    // A null name or e-mail is skipped, so a value the profile already has stays.
    setWhenGiven(profile, "firstName", user.getFirstName());
    setWhenGiven(profile, "lastName", user.getLastName());
    setWhenGiven(profile, "email", user.getEmail());
    // The attributes are set after the names, so an attribute named firstName, lastName or email
    // replaces the user's field.
    UserProfile userProfile = organizationService.getUserProfileHandler().findUserProfileByName(user.getUserName());
    if (userProfile != null) {
      for (Map.Entry<String, String> attribute : userProfile.getAttributes().entrySet()) {
        // Skipped so that the store's profile can't set the account kind, which only the platform
        // sets.
        if (!Profile.ACCOUNT_KIND.equals(attribute.getKey())) {
          setWhenGiven(profile, attribute.getKey(), attribute.getValue());
        }
      }
    }
  }

  private static void setWhenGiven(Profile profile, String name, String value) {
    if (value != null) {
      profile.setProperty(name, value);
    }
  }

}
