/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

/**
 * A user account of the organization store.
 */
public interface User {

  String getUserName();

}
