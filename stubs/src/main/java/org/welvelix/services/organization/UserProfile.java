/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

import java.util.Map;

/**
 * The profile of a user of the organization store: its attributes by name.
 */
public interface UserProfile {

  String getUserName();

  String getAttribute(String name);

  void setAttribute(String name, String value);

  Map<String, String> getAttributes();

}
