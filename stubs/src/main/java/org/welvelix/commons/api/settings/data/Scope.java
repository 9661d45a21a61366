/*
 * Stand-in for the platform's settings API: the scope of a setting.
 */
package org.welvelix.commons.api.settings.data;

import lombok.Value;

/**
 * Which part of a context's settings these are: a scope type ({@link #getName()}), and the id of one scope of it.
 */
@Value
public class Scope {

  public static final Scope APPLICATION = new Scope("APPLICATION", null);

  public static final Scope GLOBAL      = new Scope("GLOBAL", null);

  String                    name;

  String                    id;

  /**
   * @return the scope of this type with this id
   */
  public Scope id(String scopeId) {
    return new Scope(name, scopeId);
  }

}
