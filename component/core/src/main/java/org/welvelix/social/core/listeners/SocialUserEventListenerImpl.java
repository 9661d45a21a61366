package org.welvelix.social.core.listeners;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserEventListener;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * Gives a user created in the organization store its identity and profile at once.
 */
public class SocialUserEventListenerImpl extends UserEventListener {

  @Override
  public void postSave(User user, boolean isNew) {
    if (isNew) {
      CommonsUtils.getService(IdentityManager.class).getOrCreateIdentity(OrganizationIdentityProvider.NAME,
                                                                         user.getUserName());
    }
  }

}
