/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

/**
 * Reads and writes the groups of the organization store.
 */
public interface GroupHandler {

  /**
   * @return a new group, not stored until it is added with {@link #addChild}
   */
  Group createGroupInstance();

  /**
   * Stores a group under its parent, a root group when the parent is null.
   */
  void addChild(Group parent, Group child, boolean broadcast) throws Exception; // NOSONAR

  /**
   * @return the group of this path, null when there is none
   */
  Group findGroupById(String groupId) throws Exception; // NOSONAR

}
