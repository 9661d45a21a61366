/*
 * Unit tests for AccountKindService, run against mocked organization, membership and
 * access-control services. Before each test, setUp builds a fresh service with one "bot" plugin
 * for the bots group that administers the "manager" property. Stubbing
 * findMembershipsByUserAndGroup on the membership handler decides which kinds an account has.
 * Stubbing the modifier's access-control identity decides whether that modifier counts as an
 * administrator. The tests cover which plugins are collected and which win a conflict, kind
 * resolution, the kind shown on a profile, and the refusal of updates to administrated properties.
 */
package io.melbetro.social.core.identity.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import io.melbetro.social.core.identity.plugin.AccountKindPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.welvelix.portal.config.UserACL;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.MembershipHandler;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.junit.Before;
import org.junit.Test;

public class AccountKindServiceTest {

  /**
   * Equals the kind of the plugin that setUp builds, so lookups by KIND hit that plugin.
   */
  private static final String     KIND                = "bot";

  /**
   * An account is of KIND when the stubbed membership lookup for this group returns a non-empty
   * list.
   */
  private static final String     GROUP_ID            = "/platform/bots";

  private static final String     USER_NAME           = "bot-1";

  /**
   * The user who performs profile updates; mockAdministrator stubs only this user's access-control
   * identity.
   */
  private static final String     MODIFIER            = "john";

  /**
   * Returned by userAcl.getAdminGroups; the modifier counts as an administrator when its identity
   * reports membership of this group.
   */
  private static final String     ADMIN_GROUP         = "/platform/administrators";

  private OrganizationService     organizationService;

  private MembershipHandler       membershipHandler;

  private UserACL                 userAcl;

  /**
   * Rebuilt before every test; testComputeAccountKindTakesTheFirstKindInStringOrder replaces it
   * with a two-plugin service.
   */
  private AccountKindService      service;

  @Before
  public void setUp() {
    organizationService = mock(OrganizationService.class);
    membershipHandler = mock(MembershipHandler.class);
    userAcl = mock(UserACL.class);
    // The service reaches memberships through this handler, so each test controls isOfKind by
    // stubbing the handler.
    when(organizationService.getMembershipHandler()).thenReturn(membershipHandler);
    when(userAcl.getAdminGroups()).thenReturn(ADMIN_GROUP);
    service = new AccountKindService(organizationService,
                                     userAcl,
                                     List.of(new TestPlugin("bot", GROUP_ID, Set.of("manager"))));
  }

  // ---------------------------------------------------------------------
  // Collection: deterministic arbitration
  // ---------------------------------------------------------------------

  @Test
  public void testCollectedPluginIsFoundByKindAndGroup() {
    // A kind lookup and a group lookup return the same plugin instance; unknown or null keys
    // return null instead of throwing.
    assertEquals("bot", service.getPluginByKind(KIND).getKind());
    assertSame(service.getPluginByKind(KIND), service.getPluginByGroup(GROUP_ID));
    assertEquals(1, service.getPlugins().size());
    assertNull(service.getPluginByKind("other"));
    assertNull(service.getPluginByGroup("/platform/others"));
    assertNull(service.getPluginByKind(null));
    assertNull(service.getPluginByGroup(null));
  }

  @Test
  public void testCollectedPluginsAreRefusedDeterministically() {
    // The only entry expected to keep KIND and GROUP_ID; the first two entries each compete with
    // it for one of those keys.
    AccountKindPlugin holder = new TestPlugin(KIND, GROUP_ID, Set.of("manager"));
    // Besides the two competitors, the list holds a null entry, a blank kind, a null group, kinds
    // that are not plain identifiers, and one valid extra kind, "Bot_2-x". Only holder and
    // "Bot_2-x" are expected to survive, which gives the size of 2 checked below.
    List<AccountKindPlugin> plugins = new ArrayList<>(Arrays.asList(
                                                                    new OtherPlugin(KIND, "/platform/others"),
                                                                    new OtherPlugin("other", GROUP_ID),
                                                                    null,
                                                                    new OtherPlugin(" ", "/platform/blanks"),
                                                                    new OtherPlugin("nogroup", null),
                                                                    new OtherPlugin("it's", "/platform/quotes"),
                                                                    new OtherPlugin("a.b", "/platform/dots"),
                                                                    new OtherPlugin("$1\\\"", "/platform/specials"),
                                                                    new OtherPlugin("Bot_2-x", "/platform/bot2"),
                                                                    holder));
    // Whichever order the plugins are delivered in, both
    // maps end up carrying the same holder
    for (int i = 0; i < 2; i++) {
      // A new service on each pass, so the reversed list is collected from scratch and the outcome
      // is shown not to depend on order.
      AccountKindService collected = new AccountKindService(organizationService, userAcl, plugins);
      assertSame(holder, collected.getPluginByKind(KIND));
      assertSame(holder, collected.getPluginByGroup(GROUP_ID));
      // A losing competitor is dropped completely: it is not kept under the key that did not
      // conflict.
      assertNull(collected.getPluginByGroup("/platform/others"));
      assertNull(collected.getPluginByKind("other"));
      // A plugin without a group or with a blank kind is refused
      assertNull(collected.getPluginByKind("nogroup"));
      assertNull(collected.getPluginByGroup("/platform/blanks"));
      // A kind that is not a plain identifier is refused
      assertNull(collected.getPluginByKind("it's"));
      assertNull(collected.getPluginByKind("a.b"));
      assertNull(collected.getPluginByGroup("/platform/specials"));
      // Mixed case, digits, underscores and hyphens are accepted in a kind.
      assertEquals("Bot_2-x", collected.getPluginByGroup("/platform/bot2").getKind());
      // a duplicated or ignored plugin never surfaces here
      assertEquals(2, collected.getPlugins().size());
      // the next pass collects in the reverse order
      Collections.reverse(plugins);
    }
  }

  @Test
  public void testAFullTieKeepsTheCollectedOrder() {
    // The two plugins differ only in their property sets, so nothing but list position separates
    // them.
    AccountKindPlugin first = new TestPlugin(KIND, GROUP_ID, Set.of("manager"));
    AccountKindPlugin second = new TestPlugin(KIND, GROUP_ID, Set.of());
    // Two plugins declare the same kind and the same group and differ only in
    // their administrated properties: the first collected one wins
    assertSame(first, new AccountKindService(organizationService, userAcl, List.of(first, second)).getPluginByKind(KIND));
    assertSame(second, new AccountKindService(organizationService, userAcl, List.of(second, first)).getPluginByKind(KIND));
  }

  @Test
  public void testNoPluginIsHarmless() throws Exception {
    // a null and an empty plugin list
    List<AccountKindService> empties = List.of(new AccountKindService(organizationService, userAcl, null),
                                               new AccountKindService(organizationService, userAcl, List.of()));
    // A null plugin list and an empty one are expected to behave the same.
    for (AccountKindService empty : empties) {
      assertTrue(empty.getPlugins().isEmpty());
      assertNull(empty.getPluginByKind(KIND));
      assertNull(empty.getPluginByGroup(GROUP_ID));
      // False, no membership lookup, no crash: with no plugin, no account is
      // of any kind
      assertFalse(empty.isOfKind(USER_NAME, KIND));
      assertNull(empty.getDisplayedKind(identityOfKind(KIND)));
      // No property is administrated
      empty.checkPropertyUpdate(profileOf(USER_NAME), "manager", MODIFIER);
      // the reserved property stays refused
      assertThrows(IllegalAccessException.class, () -> empty.checkPropertyUpdate(profileOf(USER_NAME), "accountKind", null));
    }
    // no plugin, never a request to the user management
    verify(membershipHandler, never()).findMembershipsByUserAndGroup(anyString(), anyString());
  }

  @Test
  public void testPluginsAreReadOnceAtTheFirstUse() throws Exception {
    // Nothing is read on the plugins before the first use, and each piece of
    // plugin state is read exactly once
    AccountKindPlugin plugin = mock(AccountKindPlugin.class);
    // Stubbed mock getters let the test count how often the service reads each piece of plugin
    // state.
    when(plugin.getKind()).thenReturn("drone");
    when(plugin.getGroupId()).thenReturn("/platform/drones");
    when(plugin.getAdminOnlyProperties()).thenReturn(Set.of("manager"));
    AccountKindService lazy = new AccountKindService(organizationService, userAcl, List.of(plugin));
    // Constructing the service alone touches nothing on the plugin.
    verifyNoInteractions(plugin);
    assertSame(plugin, lazy.getPluginByKind("drone"));
    assertSame(plugin, lazy.getPluginByGroup("/platform/drones"));
    assertEquals(1, lazy.getPlugins().size());
    // Three lookups read each getter once in total, which shows the collected values are cached.
    verify(plugin, times(1)).getKind();
    verify(plugin, times(1)).getGroupId();
    verify(plugin, times(1)).getAdminOnlyProperties();
    // Resets the recorded calls so the later verifyNoInteractions only covers what happens after
    // this point.
    clearInvocations(plugin);
    // memoized: nothing is read again on the plugin
    lazy.getPluginByKind("drone");
    lazy.getPlugins();
    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, "/platform/drones"))
                                                                                        .thenReturn(List.of(mock(Membership.class)));
    // isOfKind finds the drones group through the cached plugin state rather than by calling
    // getGroupId again.
    assertTrue(lazy.isOfKind(USER_NAME, "drone"));
    mockAdministrator(false);
    assertThrows(IllegalAccessException.class, () -> lazy.checkPropertyUpdate(profileOf(USER_NAME), "manager", MODIFIER));
    // none of the above read the plugin bean once more
    verifyNoInteractions(plugin);
  }

  @Test
  public void testAPluginThatThrowsIsRefusedAndTheOthersKeepWorking() throws Exception {
    // A plugin whose kind cannot be read
    AccountKindPlugin failing = mock(AccountKindPlugin.class);
    // The exception is raised when the plugins are first read, not in the constructor.
    when(failing.getKind()).thenThrow(new IllegalStateException("No shared bean found"));
    // A plugin whose kind and group are readable but whose administrated
    // properties are not
    AccountKindPlugin failingProperties = mock(AccountKindPlugin.class);
    when(failingProperties.getKind()).thenReturn("drone");
    when(failingProperties.getGroupId()).thenReturn("/platform/drones");
    // A failure in only the property set still drops the whole plugin, including its readable kind
    // and group.
    when(failingProperties.getAdminOnlyProperties()).thenThrow(new IllegalStateException("broken"));
    AccountKindService collected = new AccountKindService(organizationService,
                                                          userAcl,
                                                          List.of(failing,
                                                                  failingProperties,
                                                                  new TestPlugin(KIND, GROUP_ID, Set.of("manager"))));
    // Neither failing plugin is collected
    assertEquals(1, collected.getPlugins().size());
    // The valid plugin is still found after the two failing ones ahead of it in the list.
    assertEquals("bot", collected.getPluginByGroup(GROUP_ID).getKind());
    assertNull(collected.getPluginByKind("drone"));
    // The valid plugin keeps its protection
    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, GROUP_ID)).thenReturn(List.of(mock(Membership.class)));
    mockAdministrator(false);
    // "manager" is refused for an account of the bot kind while "position" is allowed, so the
    // surviving plugin keeps full effect.
    assertThrows(IllegalAccessException.class, () -> collected.checkPropertyUpdate(profileOf(USER_NAME), "manager", MODIFIER));
    collected.checkPropertyUpdate(profileOf(USER_NAME), "position", MODIFIER);
    // The failing getter is called once: the refusal is remembered and not retried on later
    // lookups.
    verify(failing, times(1)).getKind();
  }

  // ---------------------------------------------------------------------
  // isOfKind: determined by group membership
  // ---------------------------------------------------------------------

  @Test
  public void testIsOfKindReadsTheKindGroupMemberships() throws Exception {
    // A non-empty membership list means the account is of the kind.
    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, GROUP_ID)).thenReturn(List.of(mock(Membership.class)));
    assertTrue(service.isOfKind(USER_NAME, KIND));

    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, GROUP_ID)).thenReturn(List.of());
    assertFalse(service.isOfKind(USER_NAME, KIND));

    // A null membership list is treated like an empty one.
    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, GROUP_ID)).thenReturn(null);
    assertFalse(service.isOfKind(USER_NAME, KIND));

    // No lookup is started for a blank user
    assertFalse(service.isOfKind(" ", KIND));
    // Nor for a kind that was never collected
    assertFalse(service.isOfKind(USER_NAME, "other"));
    // Neither a blank user name nor an unknown kind leads to a membership lookup.
    verify(membershipHandler, never()).findMembershipsByUserAndGroup(" ", GROUP_ID);
    verify(membershipHandler, never()).findMembershipsByUserAndGroup(anyString(), eq("other"));
  }

  @Test
  public void testIsOfKindThrowsWhenTheMembershipsCannotBeRead() throws Exception {
    // Memberships that cannot be read raise an error instead of answering
    // "false"
    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, GROUP_ID)).thenThrow(new RuntimeException("down"));
    // A failing lookup is turned into an IllegalStateException instead of being reported as "not
    // of the kind".
    assertThrows(IllegalStateException.class, () -> service.isOfKind(USER_NAME, KIND));
  }

  @Test
  public void testComputeAccountKindTakesTheFirstKindInStringOrder() throws Exception {
    // When an account is of several kinds, the kind that is first in string
    // order is returned
    service = new AccountKindService(organizationService,
                                     userAcl,
                                     List.of(new TestPlugin("bot", "/platform/bots", Set.of("manager")),
                                             new OtherPlugin("alpha", "/platform/alphas")));
    // The memberships themselves still gate each kind
    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, "/platform/bots")).thenReturn(List.of(mock(Membership.class)));
    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, "/platform/alphas")).thenReturn(List.of());
    // Only the bots membership matches, so "bot" is returned.
    assertEquals("bot", service.computeAccountKind(USER_NAME));

    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, "/platform/alphas")).thenReturn(List.of(mock(Membership.class)));
    // Both memberships match; "alpha" comes before "bot" in string order, so "alpha" wins.
    assertEquals("alpha", service.computeAccountKind(USER_NAME));

    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, "/platform/alphas")).thenReturn(List.of());
    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, "/platform/bots")).thenReturn(List.of());
    // No membership matches, so no kind is computed.
    assertNull(service.computeAccountKind(USER_NAME));

    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, "/platform/bots")).thenThrow(new RuntimeException("down"));
    // Here the alphas lookup returns an empty list and the bots lookup throws, and the whole
    // computation still fails with IllegalStateException.
    assertThrows(IllegalStateException.class, () -> service.computeAccountKind(USER_NAME));
  }

  // ---------------------------------------------------------------------
  // Kind displayed on the Identity
  // ---------------------------------------------------------------------

  @Test
  public void testDisplayedKindIsADeclaredOne() {
    // identityOfKind stores the value in the "accountKind" profile property; it is shown only when
    // it matches a collected kind.
    assertEquals(KIND, service.getDisplayedKind(identityOfKind(KIND)));
    // A value that was never collected is not displayed
    assertNull(service.getDisplayedKind(identityOfKind("undeclared")));
    assertNull(service.getDisplayedKind(identityOfKind(null)));
    // The casts pick between the Identity and Profile overloads; both return null for null.
    assertNull(service.getDisplayedKind((Identity) null));

    assertEquals(KIND, service.getDisplayedKind(identityOfKind(KIND).getProfile()));
    assertNull(service.getDisplayedKind(identityOfKind("undeclared").getProfile()));
    assertNull(service.getDisplayedKind((Profile) null));
  }

  // ---------------------------------------------------------------------
  // Properties administrated by group membership
  // ---------------------------------------------------------------------

  @Test
  public void testAccountKindPropertyIsRefusedToEveryone() {
    // Even an administrator modifier is refused, so membership of the admin group does not unlock
    // this property.
    mockAdministrator(true);
    Profile profile = profileOf(USER_NAME);
    assertThrows(IllegalAccessException.class, () -> service.checkPropertyUpdate(profile, "accountKind", MODIFIER));
    // A null modifier is refused as well.
    assertThrows(IllegalAccessException.class, () -> service.checkPropertyUpdate(profile, "accountKind", null));
  }

  @Test
  public void testAdminOnlyPropertyOfAnAccountOfTheKind() throws Exception {
    // The account is a member of the kind's group, so its "manager" property is administrated.
    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, GROUP_ID)).thenReturn(List.of(mock(Membership.class)));
    Profile profile = profileOf(USER_NAME);
    // a non-administrator can neither set nor clear the property
    mockAdministrator(false);
    assertThrows(IllegalAccessException.class, () -> service.checkPropertyUpdate(profile, "manager", MODIFIER));
    // Clearing the property, shown by passing null, is also refused to a non-administrator.
    assertThrows(IllegalAccessException.class, () -> service.checkPropertyUpdate(profile, "manager", null));
    mockAdministrator(true);
    // allowed to an administrator
    service.checkPropertyUpdate(profile, "manager", MODIFIER);
  }

  @Test
  public void testOtherPropertiesAndProfilesAreLeftToTheModifier() throws Exception {
    mockAdministrator(false);
    // An empty membership list means the account is not of the bot kind, so "manager" is not
    // protected for it.
    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, GROUP_ID)).thenReturn(List.of());
    // An account that is not of the kind is not protected
    service.checkPropertyUpdate(profileOf(USER_NAME), "manager", MODIFIER);
    // nor is a property that is not administrated
    service.checkPropertyUpdate(profileOf("other-user"), "position", MODIFIER);
    // Checking a property that is not administrated never starts a membership lookup for that
    // account.
    verify(membershipHandler, never()).findMembershipsByUserAndGroup("other-user", GROUP_ID);
  }

  @Test
  public void testAdminOnlyPropertyIsRefusedWhenTheMembershipsCannotBeRead() throws Exception {
    // When the memberships cannot be read, the kind cannot be ruled out and
    // the update is refused
    mockAdministrator(false);
    when(membershipHandler.findMembershipsByUserAndGroup(USER_NAME, GROUP_ID)).thenThrow(new RuntimeException("down"));
    // When the lookup fails, the kind cannot be ruled out, so the update is refused.
    IllegalAccessException refusal = assertThrows(IllegalAccessException.class,
                                                  () -> service.checkPropertyUpdate(profileOf(USER_NAME),
                                                                                    "manager",
                                                                                    MODIFIER));
    // The refusal keeps the lookup failure as its cause.
    assertTrue(refusal.getCause() instanceof IllegalStateException);
  }

  /**
   * Stubs only the modifier's identity; the service is expected to ask whether it is a member of
   * ADMIN_GROUP.
   */
  private void mockAdministrator(boolean administrator) {
    org.welvelix.services.security.Identity aclIdentity = mock(org.welvelix.services.security.Identity.class);
    when(userAcl.getUserIdentity(MODIFIER)).thenReturn(aclIdentity);
    when(aclIdentity.isMemberOf(ADMIN_GROUP)).thenReturn(administrator);
  }

  private Profile profileOf(String userName) {
    // The identity and profile are linked both ways, so profile.getIdentity() returns this
    // identity and the user name stays reachable from the profile.
    Identity identity = new Identity("organization", userName);
    Profile profile = new Profile(identity);
    identity.setProfile(profile);
    return profile;
  }

  /**
   * A null kind leaves the "accountKind" property unset, which is distinct from setting it to a
   * value.
   */
  private Identity identityOfKind(String kind) {
    Profile profile = profileOf(USER_NAME);
    if (kind != null) {
      profile.setProperty("accountKind", kind);
    }
    return profile.getIdentity();
  }

  /**
   * Returns the constructor values as they are, including null or blank ones, so tests can supply
   * invalid declarations.
   */
  private static class TestPlugin implements AccountKindPlugin {
    private final String       kind;

    private final String       groupId;

    private final Set<String>  adminOnlyProperties;

    TestPlugin(String kind, String groupId, Set<String> adminOnlyProperties) {
      this.kind = kind;
      this.groupId = groupId;
      this.adminOnlyProperties = adminOnlyProperties;
    }

    @Override
    public String getKind() {
      return kind;
    }

    @Override
    public String getGroupId() {
      return groupId;
    }

    @Override
    public Set<String> getAdminOnlyProperties() {
      return adminOnlyProperties;
    }
  }

  /**
   * A plugin without any administrated property, used where the plugin itself
   * does not matter.
   */
  private static class OtherPlugin extends TestPlugin {
    OtherPlugin(String kind, String groupId) {
      // The empty property set means the plugin administers nothing, so it only ever competes on
      // kind or group.
      super(kind, groupId, Set.of());
    }
  }

}
