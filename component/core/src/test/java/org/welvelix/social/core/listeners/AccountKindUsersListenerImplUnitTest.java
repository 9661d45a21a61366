/*
 * Tests the membership listener on its own: its private service fields are replaced by mocks
 * through reflection, and postSave and postDelete are driven with a mocked membership. Only the
 * bots group is given a plugin. The tests check that a failing kind computation reaches neither
 * the caller nor the identity manager, and that a membership in another group computes nothing.
 */
package org.welvelix.social.core.listeners;

import io.melbetro.social.core.identity.plugin.AccountKindPlugin;
import io.melbetro.social.core.identity.service.AccountKindService;

import java.lang.reflect.Field;

import org.welvelix.services.organization.Membership;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * The plugin must be asked only for its own groups, and a kind that cannot be
 * computed must not touch the profile.
 */
public class AccountKindUsersListenerImplUnitTest {

  private static final String   USER_NAME = "bot-1";

  private static final String   GROUP_ID  = "/platform/bots";

  private AccountKindService    accountKindService;

  private IdentityManager       identityManager;

  private AccountKindUsersListenerImpl   listener;

  private Membership            membership;

  @Before
  public void setUp() throws Exception { // NOSONAR
    accountKindService = Mockito.mock(AccountKindService.class);
    identityManager = Mockito.mock(IdentityManager.class);

    // The listener is built with no arguments; its collaborators are injected afterwards by
    // setField.
    listener = new AccountKindUsersListenerImpl();
    setField("accountKindService", accountKindService);
    setField("identityManager", identityManager);

    membership = Mockito.mock(Membership.class);
    Mockito.when(membership.getGroupId()).thenReturn(GROUP_ID);
    Mockito.when(membership.getUserName()).thenReturn(USER_NAME);

    // Only the bots group has a plugin; any other group id gets the mock's default null answer.
    Mockito.when(accountKindService.getPluginByGroup(GROUP_ID)).thenReturn(Mockito.mock(AccountKindPlugin.class));
  }

  @Test
  public void testUnreadableMembershipsLeaveTheProfileAlone() {
    // The computation fails on every call, for the save and for the delete alike.
    Mockito.when(accountKindService.computeAccountKind(USER_NAME)).thenThrow(new IllegalStateException("down"));

    // No exception to the caller, and the value nobody read is not touched
    listener.postSave(membership, true);
    listener.postDelete(membership);
    // Any call to the identity manager, read or write, fails the test.
    Mockito.verifyNoInteractions(identityManager);
  }

  @Test
  public void testOtherGroupComputesNothing() {
    // The users group: nobody deals with it
    Mockito.when(membership.getGroupId()).thenReturn("/platform/users");

    listener.postSave(membership, true);
    listener.postDelete(membership);

    // The group check has to stop the listener before the kind is computed.
    Mockito.verify(accountKindService, Mockito.never()).computeAccountKind(USER_NAME);
    Mockito.verifyNoInteractions(identityManager);
  }

  /**
   * Fails with NoSuchFieldException if the listener's field is renamed.
   */
  private void setField(String name, Object value) throws Exception {
    Field field = AccountKindUsersListenerImpl.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(listener, value);
  }

}
