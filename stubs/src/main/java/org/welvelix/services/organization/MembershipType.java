/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

/**
 * A membership type, such as "member" or "manager".
 */
public interface MembershipType {

  String getName();

}
