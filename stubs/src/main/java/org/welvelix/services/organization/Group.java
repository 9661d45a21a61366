/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

/**
 * A group of the organization store, identified by its path such as "/platform/users".
 */
public interface Group {

  void setGroupName(String groupName);

  void setLabel(String label);

  /**
   * @return the path of the group: the path of its parent, a slash and its name
   */
  String getId();

}
