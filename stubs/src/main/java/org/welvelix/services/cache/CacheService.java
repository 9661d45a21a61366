/*
 * Stand-in for the platform's cache service: only the members that the social module calls.
 */
package org.welvelix.services.cache;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.services.cache.concurrent.ConcurrentFIFOExoCache;

/**
 * Gives one cache per name, local to this node, bounded to 1000 entries.
 */
public class CacheService {

  private static final int                MAX_SIZE = 1000;

  private final Map<String, ExoCache<?, ?>> caches   = new ConcurrentHashMap<>();

  /**
   * @return the cache of the name, of the key and value types that its user gives it
   */
  @SuppressWarnings("rawtypes")
  public ExoCache getCacheInstance(String name) {
    // The platform's service sizes each cache from its configuration instead.
    return caches.computeIfAbsent(name, cacheName -> new ConcurrentFIFOExoCache<Serializable, Object>(cacheName, MAX_SIZE));
  }

}
