/*
 * Stand-in for the platform's cache API: the selection of cache entries.
 */
package org.welvelix.services.cache;

import java.io.Serializable;

/**
 * Selects entries of a cache, and acts on each one selected, such as removing it.
 */
public interface CachedObjectSelector<K extends Serializable, V> {

  boolean select(K key, V value);

  void onSelect(ExoCache<? extends K, ? extends V> cache, K key, V value);

}
