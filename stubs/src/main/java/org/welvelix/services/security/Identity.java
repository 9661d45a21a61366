/*
 * Stand-in for the platform's security identity: only the members that the social module calls.
 */
package org.welvelix.services.security;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The security identity of a user: the user's name and the groups that the user is a member of.
 */
public class Identity {

  private final String      userId;

  private final Set<String> groups;

  public Identity(String userId) {
    this(userId, List.of());
  }

  public Identity(String userId, Collection<String> groups) {
    this.userId = userId;
    this.groups = Set.copyOf(groups);
  }

  public String getUserId() {
    return userId;
  }

  /**
   * @return true when the user has a membership, of any type, in the group
   */
  public boolean isMemberOf(String groupId) {
    return groups.contains(groupId);
  }

}
