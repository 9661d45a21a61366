/*
 * Stand-in for the platform's event manager: the type that its users take.
 */
package org.welvelix.commons.api.event;

/**
 * Sends the platform's events to their listeners. The settings store takes it; no event is sent through it
 * here, so it has no member.
 */
public interface EventManager {
}
