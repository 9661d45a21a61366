/*
 * Checks the login listener with its static CommonsUtils lookups mocked to hand out an
 * IdentityManager and an IndexingService. The first test shows that a login writes only the
 * lastLoginTime property on the identity returned by getOrCreateIdentity and never saves the whole
 * profile through any updateProfile overload. The second shows that the login asks for profile 1
 * to be reindexed. Each static mock is scoped to a try block, so its stubs are undone before the
 * verifications run.
 */
package org.welvelix.social.core.listeners;

import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.listener.Event;
import org.welvelix.services.security.ConversationRegistry;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

public class UpdateLoginTimeListenerImplTest {

  @Test
  public void testALoginWritesTheLoginTimeOnlyNeverTheCachedProfile() throws Exception {
    IdentityManager identityManager = Mockito.mock(IdentityManager.class);
    Identity userIdentity = new Identity("1");
    Profile cachedProfile = new Profile(userIdentity);
    // Marker value: a full profile save would carry this cached property along with the login
    // time.
    cachedProfile.setProperty("department", "sales");
    userIdentity.setProfile(cachedProfile);
    Mockito.when(identityManager.getOrCreateIdentity("organization", "john")).thenReturn(userIdentity);

    ConversationState state = Mockito.mock(ConversationState.class);
    // The security Identity is written in full because the social Identity is the imported one.
    Mockito.when(state.getIdentity()).thenReturn(new org.welvelix.services.security.Identity("john"));
    @SuppressWarnings("unchecked")
    Event<ConversationRegistry, ConversationState> event = Mockito.mock(Event.class);
    Mockito.when(event.getData()).thenReturn(state);

    // The static stubs exist only inside this block, so onEvent has to run here.
    try (MockedStatic<CommonsUtils> commonsUtils = Mockito.mockStatic(CommonsUtils.class)) {
      commonsUtils.when(() -> CommonsUtils.getService(IdentityManager.class)).thenReturn(identityManager);
      commonsUtils.when(() -> CommonsUtils.getService(IndexingService.class)).thenReturn(Mockito.mock(IndexingService.class));

      new UpdateLoginTimeListenerImpl().onEvent(event);
    }

    // Only the login time property is written, on the cached identity; the
    // whole profile is never saved
    Mockito.verify(identityManager).updateProfileProperty(ArgumentMatchers.same(userIdentity),
                                                          ArgumentMatchers.eq("lastLoginTime"),
                                                          ArgumentMatchers.anyString());
    // Each updateProfile overload is checked in turn, with casts picking the overload, so a save
    // through any of them fails the test.
    Mockito.verify(identityManager, Mockito.never()).updateProfile((Profile) ArgumentMatchers.any());
    Mockito.verify(identityManager, Mockito.never()).updateProfile((Profile) ArgumentMatchers.any(), ArgumentMatchers.anyBoolean());
    Mockito.verify(identityManager, Mockito.never()).updateProfile((Profile) ArgumentMatchers.any(),
                                                                   (String) ArgumentMatchers.any(),
                                                                   ArgumentMatchers.anyBoolean());
  }

  @Test
  public void testALoginQueuesTheProfileToBeIndexedAgain() throws Exception {
    IdentityManager identityManager = Mockito.mock(IdentityManager.class);
    // The identity id 1 is the document id expected in the reindex call.
    Mockito.when(identityManager.getOrCreateIdentity("organization", "john")).thenReturn(new Identity("1"));
    IndexingService indexingService = Mockito.mock(IndexingService.class);
    ConversationState state = new ConversationState(new org.welvelix.services.security.Identity("john"));
    try (MockedStatic<CommonsUtils> commonsUtils = Mockito.mockStatic(CommonsUtils.class)) {
      commonsUtils.when(() -> CommonsUtils.getService(IdentityManager.class)).thenReturn(identityManager);
      commonsUtils.when(() -> CommonsUtils.getService(IndexingService.class)).thenReturn(indexingService);

      // A real event with a null source, carrying the conversation state as its data.
      new UpdateLoginTimeListenerImpl().onEvent(new Event<>(ConversationRegistry.REGISTER_EVENT, null, state));
    }

    // The profile's document holds the login time, which the search of connected users reads
    Mockito.verify(indexingService).reindex("profile", "1");
  }

}
