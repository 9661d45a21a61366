/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

/**
 * A user's membership of a given type in a group.
 */
public interface Membership {

  String getId();

  String getUserName();

  String getGroupId();

  String getMembershipType();

}
