package org.welvelix.social.core.storage.cache.selector;

import java.io.Serializable;

/**
 * Selects the cached activity streams of an identity, as their owner. No cache of this module holds such entries
 * yet, so it selects none.
 */
public class ActivityStreamOwnerCacheSelector extends CacheSelector<Serializable, Object> {

  private static final long serialVersionUID = 1L;

  public ActivityStreamOwnerCacheSelector(String streamOwnerId) {
    // The stream owner's id is the only criterion, so selectors of one owner are equal on every
    // node.
    super(streamOwnerId);
  }

}
