/*
 * A test account-kind plugin that reports a fixed kind and group id, plus static helpers that set
 * up organization data for tests. The no-argument constructor uses the bot defaults. The
 * two-argument constructor lets a subclass pick another pair. Each helper resolves its group
 * through getOrCreateGroup, so linking or removing memberships works even when the group has not
 * been created yet. The single-argument helper overloads all target GROUP_ID.
 */
package io.melbetro.social.core.identity.plugin;

import java.util.Collection;
import java.util.Set;

import org.welvelix.services.organization.Group;
import org.welvelix.services.organization.GroupHandler;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.OrganizationService;

/**
 * A test-use {@link AccountKindPlugin} with a configurable kind and group,
 * defaulting to the "bot" kind under the "/platform/bots" group.
 */
public class TestAccountKindPlugin implements AccountKindPlugin {

  public static final String KIND            = "bot";

  public static final String GROUP_ID         = "/platform/bots";

  /**
   * OTHER_KIND and OTHER_GROUP_ID give TestOtherAccountKindPlugin a second pair, so a test can
   * register two plugins whose kinds and group ids differ.
   */
  public static final String OTHER_KIND      = "drone";

  public static final String OTHER_GROUP_ID   = "/platform/drones";

  private final String kind;

  private final String groupId;

  public TestAccountKindPlugin() {
    this(KIND, GROUP_ID);
  }

  public TestAccountKindPlugin(String kind, String groupId) {
    this.kind = kind;
    this.groupId = groupId;
  }

  /**
   * @return the default {@link #GROUP_ID} group, created under "/platform" when
   *         it doesn’t exist yet
   */
  public static Group getOrCreateGroup(OrganizationService organizationService) throws Exception { // NOSONAR
    return getOrCreateGroup(organizationService, GROUP_ID);
  }

  public static Group getOrCreateGroup(OrganizationService organizationService,
                                       String groupId) throws Exception { // NOSONAR
    GroupHandler groupHandler = organizationService.getGroupHandler();
    Group group = groupHandler.findGroupById(groupId);
    if (group == null) {
      // The short name is the text after the last slash, so "/platform/drones" gives "drones". An
      // id with no slash gives lastIndexOf -1, so the whole id is used.
      String name = groupId.substring(groupId.lastIndexOf('/') + 1);
      group = groupHandler.createGroupInstance();
      group.setGroupName(name);
      group.setLabel(name);
      // The new group is always added under "/platform", whatever prefix groupId carries.
      groupHandler.addChild(groupHandler.findGroupById("/platform"), group, true);
      // The group is looked up again after addChild, so the caller gets the instance the handler
      // now returns for that id, not the local one built above.
      group = groupHandler.findGroupById(groupId);
    }
    return group;
  }

  /**
   * Links a user to the plugin's default group, {@link #GROUP_ID}, creating the
   * group when needed.
   */
  public static void linkMembership(OrganizationService organizationService,
                                    String userName,
                                    String membershipType) throws Exception {
    linkMembership(organizationService, userName, membershipType, GROUP_ID);
  }

  public static void linkMembership(OrganizationService organizationService,
                                    String userName,
                                    String membershipType,
                                    String groupId) throws Exception {
    // The user and the membership type are looked up by name. The group goes through
    // getOrCreateGroup, so it exists before the link is made.
    organizationService.getMembershipHandler().linkMembership(
                                                              organizationService.getUserHandler()
                                                                                 .findUserByName(userName),
                                                              getOrCreateGroup(organizationService, groupId),
                                                              organizationService.getMembershipTypeHandler()
                                                                                 .findMembershipType(membershipType),
                                                              true);
  }
  
  /**
   * @see #getOrCreateGroup(OrganizationService, String)
   */
  public static void removeMemberships(OrganizationService organizationService, String userName) throws Exception { // NOSONAR
    removeMemberships(organizationService, userName, GROUP_ID);
  }

  public static void removeMemberships(OrganizationService organizationService,
                                       String userName,
                                       String groupId) throws Exception { // NOSONAR
    // This call ensures the group exists before its memberships are searched, and its return value
    // is not needed.
    getOrCreateGroup(organizationService, groupId);
    Collection<Membership> memberships =
                                       organizationService.getMembershipHandler().findMembershipsByUserAndGroup(userName,
                                                                                                                groupId);
    // Each membership this user holds in the group is removed by id. An empty result removes
    // nothing.
    for (Membership membership : memberships) {
      organizationService.getMembershipHandler().removeMembership(membership.getId(), true);
    }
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
    // The same single admin-only property, "manager", is returned for every kind and group.
    return Set.of("manager");
  }
}
