/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

/**
 * The users that a look-up answers with: any of them, or the enabled ones only.
 */
public enum UserStatus {
  ANY, ENABLED
}
