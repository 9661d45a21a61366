/*
 * Stand-in for the platform's conversation state: only the members that the social module calls.
 */
package org.welvelix.services.security;

/**
 * The state of the conversation of a signed-in user with the portal: the user's security identity.
 */
public class ConversationState {

  private static final ThreadLocal<ConversationState> CURRENT = new ThreadLocal<>();

  private final Identity identity;

  public ConversationState(Identity identity) {
    this.identity = identity;
  }

  public Identity getIdentity() {
    return identity;
  }

  /**
   * @return the state of this thread's conversation, null when there is none
   */
  public static ConversationState getCurrent() {
    return CURRENT.get();
  }

  /**
   * Sets the state of this thread's conversation; null unsets it.
   */
  public static void setCurrent(ConversationState state) {
    if (state == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(state);
    }
  }

}
