package org.welvelix.social.core.listeners;

import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.listener.Event;
import org.welvelix.services.listener.Listener;
import org.welvelix.services.security.ConversationRegistry;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * Writes the time of a user's sign-in to the user's profile, and nothing else of it, and queues the profile's
 * document of the search index, which holds that time, to be indexed again.
 */
public class UpdateLoginTimeListenerImpl extends Listener<ConversationRegistry, ConversationState> {

  @Override
  public String getName() {
    // Named after the registration event of the conversation registry, raised at each sign-in.
    return ConversationRegistry.REGISTER_EVENT;
  }

  @Override
  public void onEvent(Event<ConversationRegistry, ConversationState> event) {
    String userId = event.getData().getIdentity().getUserId();
    IdentityManager identityManager = CommonsUtils.getService(IdentityManager.class);
    // A user signing in without an identity gets one here.
    Identity identity = identityManager.getOrCreateIdentity(OrganizationIdentityProvider.NAME, userId);
    if (identity != null) {
      // Writes only this property, so other profile values changed meanwhile aren't overwritten.
      // The value is milliseconds since the epoch, as a decimal string.
      identityManager.updateProfileProperty(identity,
                                            Profile.LAST_LOGIN_TIME,
                                            String.valueOf(System.currentTimeMillis()));
      // Queued after the write, so the new document holds the new time.
      CommonsUtils.getService(IndexingService.class).reindex("profile", identity.getId());
    }
  }

}
