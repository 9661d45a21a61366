package org.welvelix.social.core.storage.cache.selector;

import java.io.Serializable;

/**
 * Selects the cached activity entries of the streams that an identity owns. No cache of this module holds such
 * entries yet, so it selects none.
 */
public class ActivityOwnerCacheSelector extends CacheSelector<Serializable, Object> {

  private static final long serialVersionUID = 1L;

  public ActivityOwnerCacheSelector(String ownerId) {
    // The owner id is the only criterion, so selectors of one owner are equal on every node.
    super(ownerId);
  }

}
