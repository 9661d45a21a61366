/*
 * Stand-in for the platform's settings API: only the members that the social module calls.
 */
package org.welvelix.commons.api.settings;

import java.util.List;
import java.util.Map;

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

  /**
   * Removes the value of the key, if any.
   */
  void remove(Context context, Scope scope, String key);

  /**
   * @return the values of the keys in the scope of the context, by key
   */
  @SuppressWarnings("rawtypes")
  Map<String, SettingValue> getSettingsByContextAndScope(String contextType, String contextId, String scopeType,
                                                         String scopeId);

  /**
   * @return a page of the contexts of the type that hold a value of the key in the scope
   */
  List<Context> getContextsByTypeAndScopeAndSettingName(String contextType, String scopeType, String scopeId,
                                                        String key, int offset, int limit);

}
