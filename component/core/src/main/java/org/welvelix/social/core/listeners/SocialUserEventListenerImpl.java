package org.welvelix.social.core.listeners;

import java.util.function.Consumer;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserEventListener;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.storage.api.IdentityStorage;

/**
 * Gives a user created in the organization store its identity and profile at once, copies the names and e-mail
 * of a saved user to its profile and its enabled flag to its identity, and marks the identity of a removed user
 * as deleted, so that its login is known to have been used.
 */
public class SocialUserEventListenerImpl extends UserEventListener {

  @Override
  public void postSave(User user, boolean isNew) {
    IdentityManager identityManager = CommonsUtils.getService(IdentityManager.class);
    // A new user gets its identity here, and nothing is copied to it. Only an existing user's
    // names and e-mail are copied.
    Identity identity = identityManager.getOrCreateIdentity(OrganizationIdentityProvider.NAME, user.getUserName());
    if (!isNew) {
      Profile profile = identity.getProfile();
      profile.setProperty("firstName", user.getFirstName());
      profile.setProperty("lastName", user.getLastName());
      profile.setProperty("email", user.getEmail());
      identityManager.updateProfile(profile);
    }
  }

  @Override
  public void postSetEnabled(User user) {
    updateIdentity(user, identity -> identity.setEnable(user.isEnabled()));
  }

  @Override
  public void postDelete(User user) {
    // The identity is kept, flagged deleted, so its login stays known to have been used.
    updateIdentity(user, identity -> identity.setDeleted(true));
  }

  /**
   * Applies the change to the stored identity of the user, when it has one.
   */
  private static void updateIdentity(User user, Consumer<Identity> change) {
    IdentityStorage identityStorage = CommonsUtils.getService(IdentityStorage.class);
    // findIdentity, not getOrCreateIdentity: a user without an identity is left without one.
    Identity identity = identityStorage.findIdentity(OrganizationIdentityProvider.NAME, user.getUserName());
    if (identity != null) {
      change.accept(identity);
      identityStorage.updateIdentity(identity);
    }
  }

}
