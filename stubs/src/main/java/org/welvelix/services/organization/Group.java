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

}
