/*
 * Stand-in for the platform's registry of the conversations of the signed-in users: only the members that the
 * social module calls.
 */
package org.welvelix.services.security;

import org.welvelix.services.listener.ListenerService;

/**
 * The host registers here the conversation of a user who signs in; the listeners of {@link #REGISTER_EVENT} are
 * told, with this registry as source and the conversation state as data.
 */
public class ConversationRegistry {

  /** The event of a sign-in. */
  public static final String    REGISTER_EVENT = "conversation.registry.register";

  private final ListenerService listenerService;

  public ConversationRegistry(ListenerService listenerService) {
    this.listenerService = listenerService;
  }

  public void register(ConversationState state) {
    listenerService.broadcast(REGISTER_EVENT, this, state);
  }

}
