/*
 * Stand-in for the platform's security identity: only the members that the social module calls.
 */
package org.welvelix.services.security;

import java.util.Collection;
import java.util.Set;

/**
 * The security identity of a user: the groups that the user is a member of.
 */
public class Identity {

  private final Set<String> groups;

  public Identity(Collection<String> groups) {
    this.groups = Set.copyOf(groups);
  }

  /**
   * @return true when the user has a membership, of any type, in the group
   */
  public boolean isMemberOf(String groupId) {
    return groups.contains(groupId);
  }

}
