package org.welvelix.social.core.storage.cache.selector;

import java.io.Serializable;

/**
 * Selects the cached suggestions of connections of identities, given in order.
 */
public class SuggestionCacheSelector extends CacheSelector<Serializable, Object> {

  private static final long serialVersionUID = 1L;

  public SuggestionCacheSelector(String[] identityIds) {
    super(identityIds);
  }

}
