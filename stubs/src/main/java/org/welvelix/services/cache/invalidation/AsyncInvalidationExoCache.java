/*
 * Stand-in for the platform's invalidation cache, which keeps values on each node of a cluster.
 */
package org.welvelix.services.cache.invalidation;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.services.cache.CachedObjectSelector;
import org.welvelix.services.cache.ExoCache;

/**
 * A cache that keeps its values on this node, over a cache shared by the nodes that holds the {@link HashCode}
 * of each value: a value of this node is served only while the shared cache holds its hash code, so that a value
 * that another node changes or removes is no longer served here.
 */
public class AsyncInvalidationExoCache<K extends Serializable, V> implements ExoCache<K, V> {

  private final ExoCache<K, HashCode<V>> shared;

  private final Map<Serializable, V>     local = new ConcurrentHashMap<>();

  public AsyncInvalidationExoCache(ExoCache<K, HashCode<V>> shared) {
    this.shared = shared;
  }

  @Override
  public V get(Serializable key) {
    V value = local.get(key);
    if (value != null && !new HashCode<>(value).equals(shared.get(key))) {
      local.remove(key, value);
      return null;
    }
    return value;
  }

  @Override
  public void put(K key, V value) {
    local.put(key, value);
    shared.put(key, new HashCode<>(value));
  }

  @Override
  public V remove(Serializable key) {
    shared.remove(key);
    return local.remove(key);
  }

  /**
   * Removes the value of this node only: the other nodes keep theirs.
   */
  public void removeLocal(Serializable key) {
    local.remove(key);
  }

  @Override
  public void clearCache() {
    local.clear();
    shared.clearCache();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void select(CachedObjectSelector<? super K, ? super V> selector) {
    local.forEach((key, value) -> {
      if (selector.select((K) key, value)) {
        selector.onSelect(this, (K) key, value);
      }
    });
  }

}
