/*
 * Stand-in for the platform's event manager.
 */
package org.welvelix.commons.event.impl;

import org.welvelix.commons.api.event.EventManager;

/**
 * The event manager component that the settings store takes.
 */
public class EventManagerImpl implements EventManager {
}
