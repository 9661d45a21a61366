/*
 * Stand-in for the platform's settings API: only the members that the social module calls.
 */
package org.welvelix.commons.api.settings;

import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;

/**
 * Keeps values by key, in a scope of a context (the whole platform, or a user).
 */
public interface SettingService {

  void set(Context context, Scope scope, String key, SettingValue<?> value);

  /**
   * @return the value of the key, null when none is set
   */
  SettingValue<?> get(Context context, Scope scope, String key);

}
