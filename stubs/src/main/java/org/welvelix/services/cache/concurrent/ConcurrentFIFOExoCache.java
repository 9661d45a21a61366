/*
 * Stand-in for the platform's local cache: a bounded map.
 */
package org.welvelix.services.cache.concurrent;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.welvelix.services.cache.CachedObjectSelector;
import org.welvelix.services.cache.ExoCache;

/**
 * A cache of at most its maximum size, that evicts its oldest entry to make room.
 */
public class ConcurrentFIFOExoCache<K extends Serializable, V> implements ExoCache<K, V> {

  private final Map<Serializable, V> entries;

  /**
   * @param name the cache's name, which only the platform's management reads
   */
  public ConcurrentFIFOExoCache(String name, int maxSize) {
    // Entries never expire here, while the platform's cache also drops them after their live time.
    this.entries = new LinkedHashMap<>() {
      @Override
      protected boolean removeEldestEntry(Map.Entry<Serializable, V> eldest) {
        return size() > maxSize;
      }
    };
  }

  @Override
  public synchronized V get(Serializable key) {
    return entries.get(key);
  }

  @Override
  public synchronized void put(K key, V value) {
    entries.put(key, value);
  }

  @Override
  public synchronized V remove(Serializable key) {
    return entries.remove(key);
  }

  @Override
  public synchronized void clearCache() {
    entries.clear();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void select(CachedObjectSelector<? super K, ? super V> selector) {
    Map<Serializable, V> snapshot;
    synchronized (this) {
      snapshot = new LinkedHashMap<>(entries);
    }
    // The selector's action may remove entries, so it works on a copy
    snapshot.forEach((key, value) -> {
      if (selector.select((K) key, value)) {
        selector.onSelect(this, (K) key, value);
      }
    });
  }

}
