package org.welvelix.social.core.storage.cache.selector;

import java.io.Serializable;

/**
 * Selects the cached relationships of identities, given in order.
 */
public class RelationshipCacheSelector extends CacheSelector<Serializable, Object> {

  private static final long serialVersionUID = 1L;

  public RelationshipCacheSelector(String[] identityIds) {
    super(identityIds);
  }

}
