/*
 * Keeps a user's group memberships in line with the values of the group-synchronized profile
 * properties. contactUpdated copies the properties and queues a task with the completion service.
 * The task runs within a request life cycle on the caller's container and reads the settings. For
 * each setting, it removes the memberships under that setting's parent group whose value is gone.
 * It then links the user as member to the group of each new value, creating missing groups and
 * their parents.
 */
package org.welvelix.social.core.profileproperty;

import static io.melbetro.social.core.profileproperty.util.ProfilePropertyValueUtil.GROUP_ROOT;

import io.melbetro.social.core.profileproperty.util.ProfilePropertyValueUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.services.organization.Group;
import org.welvelix.services.organization.GroupHandler;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.MembershipHandler;
import org.welvelix.services.organization.MembershipType;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.social.common.lifecycle.LifeCycleCompletionService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.profileproperty.storage.ProfileSettingStorage;

/**
 * Makes a user a member of the group {@code /profile/<propertyName>/<value>} of each value of the user's
 * group-synchronized profile properties, creating the groups that are missing, and has the user leave the groups
 * under {@code /profile/<propertyName>} of the values that the profile no longer holds. It runs after a contact
 * update of a user's profile, as a task of the {@link LifeCycleCompletionService}, on the settings as the store
 * holds them.
 */
public class ProfilePropertyGroupSynchronizer {

  private static final String              MEMBERSHIP_TYPE = "member";

  private final LifeCycleCompletionService completionService;

  private final OrganizationService        organizationService;

  private final ProfileSettingStorage      profileSettingStorage;

  public ProfilePropertyGroupSynchronizer(LifeCycleCompletionService completionService,
                                          OrganizationService organizationService,
                                          ProfileSettingStorage profileSettingStorage) {
    this.completionService = completionService;
    this.organizationService = organizationService;
    this.profileSettingStorage = profileSettingStorage;
  }

  /**
   * Adds the synchronization of the profile, as it is now, when it is a user's.
   */
  public void contactUpdated(Profile profile) {
    Identity identity = profile.getIdentity();
    // Only user identities are synchronized. A profile of any other provider returns without
    // queuing anything.
    if (!OrganizationIdentityProvider.NAME.equals(identity.getProviderId())) {
      return;
    }
    // The properties are copied now, so later changes to the profile don't reach the queued task.
    // The container is captured because the task begins its own request life cycle on it.
    Map<String, Object> properties = new HashMap<>(profile.getProperties());
    ExoContainer container = ExoContainerContext.getCurrentContainer();
    completionService.addTask(() -> {
      // begin and end bracket the organization and storage calls, and end runs even when
      // synchronize throws.
      RequestLifeCycle.begin(container);
      try {
        synchronize(identity.getRemoteId(), properties);
      } finally {
        RequestLifeCycle.end();
      }
      return null;
    });
  }

  private void synchronize(String userName, Map<String, Object> properties) throws Exception { // NOSONAR
    List<ProfilePropertySetting> settings = profileSettingStorage.getGroupSynchronizedSettings();
    // With no group-synchronized setting, the user lookup is skipped. That case and an unknown
    // user name both end the run with no change.
    User user = settings.isEmpty() ? null : organizationService.getUserHandler().findUserByName(userName);
    if (user == null) {
      return;
    }
    MembershipHandler membershipHandler = organizationService.getMembershipHandler();
    MembershipType membershipType = organizationService.getMembershipTypeHandler().findMembershipType(MEMBERSHIP_TYPE);
    // Memberships are read once, before any setting is handled.
    Collection<Membership> memberships = membershipHandler.findMembershipsByUser(userName);
    for (ProfilePropertySetting setting : settings) {
      // The prefix ends with a slash, so a group of another property whose group name only starts
      // with this one's name is not counted under this parent.
      String parentId = GROUP_ROOT + "/" + ProfilePropertyValueUtil.toGroupName(setting.getPropertyName()) + "/";
      Set<String> groupIds = new LinkedHashSet<>();
      for (String value : ProfilePropertyValueUtil.readValues(properties.get(setting.getPropertyName()),
                                                              setting.isMultiValued())) {
        String groupName = ProfilePropertyValueUtil.toGroupName(value);
        // A value whose group name comes out empty makes no group.
        if (!groupName.isEmpty()) {
          groupIds.add(parentId + groupName);
        }
      }
      Set<String> joined = new LinkedHashSet<>();
      for (Membership membership : memberships) {
        // A membership in a wanted group is kept and noted. Any other membership under this parent
        // is removed, and groups outside the parent are never touched.
        if (groupIds.contains(membership.getGroupId())) {
          joined.add(membership.getGroupId());
        } else if (membership.getGroupId().startsWith(parentId)) {
          membershipHandler.removeMembership(membership.getId(), true);
        }
      }
      // What remains are the wanted groups the user is not in yet. Example: with values A and B
      // and memberships in A's and C's groups, C's membership is removed, B's group is linked, and
      // A's is left.
      groupIds.removeAll(joined);
      for (String groupId : groupIds) {
        membershipHandler.linkMembership(user, getOrCreateGroup(groupId), membershipType, true);
      }
    }
  }

  private Group getOrCreateGroup(String groupId) throws Exception { // NOSONAR
    GroupHandler groupHandler = organizationService.getGroupHandler();
    Group group = groupHandler.findGroupById(groupId);
    if (group == null) {
      // Missing parents are created first. For /x/y/z with nothing stored, /x/y is ensured, which
      // ensures /x. The slash of /x at index 0 gives a null parent, so /x is added at the root.
      // Each group's name and label are its last segment.
      int slash = groupId.lastIndexOf('/');
      Group parent = slash > 0 ? getOrCreateGroup(groupId.substring(0, slash)) : null;
      group = groupHandler.createGroupInstance();
      group.setGroupName(groupId.substring(slash + 1));
      group.setLabel(groupId.substring(slash + 1));
      groupHandler.addChild(parent, group, true);
    }
    return group;
  }

}
