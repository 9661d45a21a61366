/*
 * Stand-in for the platform's cache API: only the members that the social module calls.
 */
package org.welvelix.services.cache;

import java.io.Serializable;

/**
 * A cache of values by key.
 */
public interface ExoCache<K extends Serializable, V> {

  /**
   * @return the value of the key, null when the cache holds none
   */
  V get(Serializable key);

  void put(K key, V value);

  /**
   * Removes the value of the key.
   *
   * @return the value removed, null when the cache held none
   */
  V remove(Serializable key);

  /**
   * Removes every value.
   */
  void clearCache();

  /**
   * Hands each entry that the selector selects to its {@link CachedObjectSelector#onSelect}.
   */
  void select(CachedObjectSelector<? super K, ? super V> selector);

}
