package org.welvelix.social.core.storage.cache.selector;

import java.io.Serializable;
import java.util.Arrays;

import org.welvelix.services.cache.CachedObjectSelector;
import org.welvelix.services.cache.ExoCache;

/**
 * Selects the cached entries that depend on its criteria, to remove them: selectors travel between the nodes of
 * a cluster, so two of the same class and criteria are equal wherever they are made. The entries of keys that a
 * selector does not know are never selected.
 */
public abstract class CacheSelector<K extends Serializable, V> implements CachedObjectSelector<K, V>, Serializable {

  private static final long serialVersionUID = 1L;

  private final String[]    criteria;

  protected CacheSelector(String... criteria) {
    // Cloned so that changes to the caller's array alter neither equality nor hash.
    this.criteria = criteria.clone();
  }

  @Override
  public boolean select(K key, V value) {
    // Selects nothing unless a subclass overrides it.
    return false;
  }

  @Override
  public void onSelect(ExoCache<? extends K, ? extends V> cache, K key, V value) {
    // Each selected entry is removed from the cache it was found in.
    cache.remove(key);
  }

  @Override
  public boolean equals(Object other) {
    // Equality needs the exact class, not a subclass, so two selector kinds with equal criteria
    // stay distinct.
    return other != null && other.getClass() == getClass()
        && Arrays.equals(criteria, ((CacheSelector<?, ?>) other).criteria);
  }

  @Override
  public int hashCode() {
    // the class's name rather than the class, whose hash differs from one node to another
    return 31 * getClass().getName().hashCode() + Arrays.hashCode(criteria);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + Arrays.toString(criteria);
  }

}
