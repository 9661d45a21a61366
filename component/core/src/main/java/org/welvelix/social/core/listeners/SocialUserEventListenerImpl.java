package org.welvelix.social.core.listeners;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserEventListener;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.storage.api.IdentityStorage;

/**
 * Gives a user created in the organization store its identity and profile at once, and marks the identity of a
 * removed user as deleted, so that its login is known to have been used.
 */
public class SocialUserEventListenerImpl extends UserEventListener {

  @Override
  public void postSave(User user, boolean isNew) {
    if (isNew) {
      CommonsUtils.getService(IdentityManager.class).getOrCreateIdentity(OrganizationIdentityProvider.NAME,
                                                                         user.getUserName());
    }
  }

  @Override
  public void postDelete(User user) {
    IdentityStorage identityStorage = CommonsUtils.getService(IdentityStorage.class);
    Identity identity = identityStorage.findIdentity(OrganizationIdentityProvider.NAME, user.getUserName());
    if (identity != null) {
      identity.setDeleted(true);
      identityStorage.updateIdentity(identity);
    }
  }

}
