/*
 * Stand-in for the platform's organization store, kept in memory: only the members that the social module
 * calls.
 */
package org.welvelix.services.organization.idm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.welvelix.services.organization.Group;
import org.welvelix.services.organization.GroupHandler;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.MembershipHandler;
import org.welvelix.services.organization.MembershipType;
import org.welvelix.services.organization.MembershipTypeHandler;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;

import lombok.Getter;
import lombok.Setter;

/**
 * The users, groups, membership types and memberships of the portal.
 */
public class PicketLinkIDMOrganizationServiceImpl implements OrganizationService, UserHandler, GroupHandler,
    MembershipTypeHandler, MembershipHandler {

  private final Map<String, User>           users           = new LinkedHashMap<>();

  private final Map<String, Group>          groups          = new LinkedHashMap<>();

  private final Map<String, MembershipType> membershipTypes = new LinkedHashMap<>();

  private final Map<String, StoredMembership> memberships   = new LinkedHashMap<>();

  @Override
  public UserHandler getUserHandler() {
    return this;
  }

  @Override
  public GroupHandler getGroupHandler() {
    return this;
  }

  @Override
  public MembershipTypeHandler getMembershipTypeHandler() {
    return this;
  }

  @Override
  public MembershipHandler getMembershipHandler() {
    return this;
  }

  @Override
  public synchronized User findUserByName(String userName) {
    return users.get(userName);
  }

  @Override
  public Group createGroupInstance() {
    return new StoredGroup();
  }

  @Override
  public synchronized void addChild(Group parent, Group child, boolean broadcast) {
    StoredGroup group = (StoredGroup) child;
    group.setParentId(parent == null ? "" : parent.getId());
    groups.put(group.getId(), group);
  }

  @Override
  public synchronized Group findGroupById(String groupId) {
    return groups.get(groupId);
  }

  @Override
  public synchronized MembershipType findMembershipType(String name) {
    return membershipTypes.get(name);
  }

  @Override
  public synchronized void linkMembership(User user, Group group, MembershipType membershipType, boolean broadcast) {
    StoredMembership membership = new StoredMembership(UUID.randomUUID().toString(),
                                                       user.getUserName(),
                                                       group.getId());
    memberships.put(membership.getId(), membership);
  }

  @Override
  public synchronized Membership removeMembership(String id, boolean broadcast) {
    return memberships.remove(id);
  }

  @Override
  public synchronized Collection<Membership> findMembershipsByUser(String userName) {
    return findMemberships(userName, null);
  }

  @Override
  public synchronized Collection<Membership> findMembershipsByUserAndGroup(String userName, String groupId) {
    return findMemberships(userName, groupId);
  }

  private List<Membership> findMemberships(String userName, String groupId) {
    List<Membership> found = new ArrayList<>();
    for (StoredMembership membership : memberships.values()) {
      if (membership.userName().equals(userName) && (groupId == null || membership.groupId().equals(groupId))) {
        found.add(membership);
      }
    }
    return found;
  }

  @Getter
  @Setter
  private static class StoredGroup implements Group {

    private String parentId;

    private String groupName;

    private String label;

    @Override
    public String getId() {
      return parentId + "/" + groupName;
    }
  }

  private record StoredMembership(String id, String userName, String groupId) implements Membership {

    @Override
    public String getId() {
      return id;
    }

    @Override
    public String getGroupId() {
      return groupId;
    }
  }

}
