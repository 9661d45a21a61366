/*
 * Stand-in for the platform's conversation state: only the members that the social module calls.
 */
package org.welvelix.services.security;

/**
 * The state of the conversation of a signed-in user with the portal: the user's security identity.
 */
public class ConversationState {

  private final Identity identity;

  public ConversationState(Identity identity) {
    this.identity = identity;
  }

  public Identity getIdentity() {
    return identity;
  }

}
