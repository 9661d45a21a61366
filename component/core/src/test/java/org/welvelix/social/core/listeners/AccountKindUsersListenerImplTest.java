package org.welvelix.social.core.listeners;

import io.melbetro.social.core.identity.plugin.TestAccountKindPlugin;

import java.util.Collection;

import org.welvelix.services.organization.Group;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.test.AbstractCoreTest;

/**
 * Drives the real group listeners with real memberships: the kind the plugin
 * computes is written to the profile when the memberships change, and goes
 * back to nothing when the last membership of such a group is gone.
 */
public class AccountKindUsersListenerImplTest extends AbstractCoreTest {

  private static final String   USER_NAME = "raul";

  private OrganizationService   organizationService;

  @Override
  public void setUp() throws Exception { // NOSONAR
    super.setUp();

    organizationService = getService(OrganizationService.class);

    // The identity has to exist before memberships change, or the listeners have no profile to
    // write the kind to.
    identityManager.getOrCreateIdentity("organization", USER_NAME);
    // No membership at all yet: whatever an earlier test may have left on the
    // shared user must not leak in here
    TestAccountKindPlugin.removeMemberships(organizationService, USER_NAME);
    // The drones group is cleared separately; the bots-only call leaves drones memberships in
    // place.
    TestAccountKindPlugin.removeMemberships(organizationService, USER_NAME, "/platform/drones");
    // Listener writes land in the store only once the transaction restarts, so every membership
    // change below is followed by one before reading the profile.
    restartTransaction();
    // Clearing after the memberships are gone stops the listeners from writing the kind back.
    clearAccountKind();
  }

  @Override
  public void tearDown() throws Exception { // NOSONAR
    TestAccountKindPlugin.removeMemberships(organizationService, USER_NAME);
    TestAccountKindPlugin.removeMemberships(organizationService, USER_NAME, "/platform/drones");
    restartTransaction();
    clearAccountKind();

    super.tearDown();
  }

  public void testMembershipWritesAndClearsTheAccountKind() throws Exception {
    // Given the user belongs to no group targeted by the plugin
    assertNull(getIdentity().getAccountKind());

    // When taking a membership in a bots group
    TestAccountKindPlugin.linkMembership(organizationService, USER_NAME, "member");
    // Without this restart the identity read below would not yet see the kind written by the
    // listener.
    restartTransaction();

    // Then the kind is written to the profile
    assertEquals("bot", getIdentity().getAccountKind());

    // When the last such membership is gone
    TestAccountKindPlugin.removeMemberships(organizationService, USER_NAME);
    restartTransaction();

    // Then the kind goes back to nothing
    assertNull(getIdentity().getAccountKind());
  }

  public void testRemovingOneOfTwoMembershipsKeepsTheAccountKind() throws Exception {
    // Given two memberships dealing with the same kind
    TestAccountKindPlugin.linkMembership(organizationService, USER_NAME, "member");
    TestAccountKindPlugin.linkMembership(organizationService, USER_NAME, "manager");
    restartTransaction();
    assertEquals("bot", getIdentity().getAccountKind());

    // When only one of them is removed
    Membership manager = organizationService.getMembershipHandler()
                                            .findMembershipByUserGroupAndType(USER_NAME,
                                                                              "/platform/bots",
                                                                              "manager");
    // Only the manager membership is removed; the member one in the same group must keep the kind.
    organizationService.getMembershipHandler().removeMembership(manager.getId(), true);
    restartTransaction();

    // Then the kind is still there, and only the last removal clears it
    assertEquals("bot", getIdentity().getAccountKind());
    TestAccountKindPlugin.removeMemberships(organizationService, USER_NAME);
    restartTransaction();
    assertNull(getIdentity().getAccountKind());
  }

  public void testRemovalLeavesAnotherKindAlone() throws Exception {
    // Given the kind was set out of this plugin's world
    TestAccountKindPlugin.linkMembership(organizationService, USER_NAME, "member");
    restartTransaction();
    Profile profile = getIdentity().getProfile();
    // Written straight to the profile, this value did not come from the plugin, so the removal
    // below must not clear it.
    profile.setProperty("accountKind", "other");
    identityManager.updateProfile(profile);
    restartTransaction();

    // When the membership goes away
    TestAccountKindPlugin.removeMemberships(organizationService, USER_NAME);
    restartTransaction();

    // Then the value we never wrote is not our business
    assertEquals("other", getIdentity().getAccountKind());
  }

  public void testTwoKindsGiveTheFirstOneAndTheRemovalGivesTheOther() throws Exception {
    // Given memberships dealing with both kinds
    TestAccountKindPlugin.linkMembership(organizationService, USER_NAME, "member", "/platform/drones");
    restartTransaction();
    assertEquals("drone", getIdentity().getAccountKind());

    // When taking a membership in a bots group
    TestAccountKindPlugin.linkMembership(organizationService, USER_NAME, "member");
    restartTransaction();

    // Then bot comes first
    assertEquals("bot", getIdentity().getAccountKind());

    // When the bots memberships are gone
    TestAccountKindPlugin.removeMemberships(organizationService, USER_NAME);
    restartTransaction();

    // Then drone is back: the computation is persistent, not one-way
    assertEquals("drone", getIdentity().getAccountKind());

    // When only the drones memberships are gone
    TestAccountKindPlugin.linkMembership(organizationService, USER_NAME, "member");
    restartTransaction();
    TestAccountKindPlugin.removeMemberships(organizationService, USER_NAME, "/platform/drones");
    restartTransaction();

    // Then the kind is recomputed from what is left
    assertEquals("bot", getIdentity().getAccountKind());

    // When the drones membership comes back
    TestAccountKindPlugin.linkMembership(organizationService, USER_NAME, "member", "/platform/drones");
    restartTransaction();

    // Then bot still comes first
    assertEquals("bot", getIdentity().getAccountKind());
  }

  public void testOtherGroupMembershipLeavesTheAccountKindUnchanged() throws Exception {
    // Given the user only belongs to the group the plugin doesn't deal with
    Group usersGroup = organizationService.getGroupHandler().findGroupById("/platform/users");
    Collection<Membership> before = organizationService.getMembershipHandler()
                                                       .findMembershipsByUserAndGroup(USER_NAME, usersGroup.getId());
    // Any existing users membership is removed first so linking it again raises fresh save events
    // for the listener.
    for (Membership membership : before) {
      organizationService.getMembershipHandler().removeMembership(membership.getId(), true);
    }
    organizationService.getMembershipHandler().linkMembership(organizationService.getUserHandler()
                                                                                 .findUserByName(USER_NAME),
                                                              usersGroup,
                                                              organizationService.getMembershipTypeHandler()
                                                                                 .findMembershipType("member"),
                                                              true);
    restartTransaction();

    // Then the plugin ignored the event, and computed nothing
    assertNull(getIdentity().getAccountKind());
  }

  private void clearAccountKind() {
    Profile profile = getIdentity().getProfile();
    // Updating only when the property is there avoids a profile save, and its listener events,
    // when nothing changes.
    if (profile.getProperty("accountKind") != null) {
      profile.removeProperty("accountKind");
      identityManager.updateProfile(profile);
      restartTransaction();
    }
  }

  private Identity getIdentity() {
    return identityManager.getOrCreateIdentity("organization", USER_NAME);
  }

}
