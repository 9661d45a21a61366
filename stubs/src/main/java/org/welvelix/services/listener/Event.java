/*
 * Stand-in for the platform's listener API: an event.
 */
package org.welvelix.services.listener;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An event of this name, sent by its source, about its data.
 */
@Getter
@AllArgsConstructor
public class Event<S, D> {

  private final String name;

  private final S      source;

  private final D      data;

}
