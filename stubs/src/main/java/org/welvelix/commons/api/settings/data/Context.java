/*
 * Stand-in for the platform's settings API: the context of a setting.
 */
package org.welvelix.commons.api.settings.data;

import lombok.Value;

/**
 * Whose settings these are: a context type ({@link #getName()}), and the id of one context of it.
 */
@Value
public class Context {

  public static final Context GLOBAL = new Context("GLOBAL", null);

  public static final Context USER   = new Context("USER", null);

  String                      name;

  String                      id;

  /**
   * @return the context of this type with this id
   */
  public Context id(String contextId) {
    return new Context(name, contextId);
  }

}
