package org.welvelix.social.core.storage.cache.selector;

import java.io.Serializable;

/**
 * Selects the cached suggestions of connections of identities, given in order. No cache of this module holds such
 * entries yet, so it selects none.
 */
public class SuggestionCacheSelector extends CacheSelector<Serializable, Object> {

  private static final long serialVersionUID = 1L;

  public SuggestionCacheSelector(String[] identityIds) {
    // Order counts in equality: ids a, b and b, a make unequal selectors.
    super(identityIds);
  }

}
