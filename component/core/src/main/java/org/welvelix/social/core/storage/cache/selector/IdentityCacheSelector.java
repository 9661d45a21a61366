package org.welvelix.social.core.storage.cache.selector;

import java.io.Serializable;

/**
 * Selects the cached identities of an identity provider. No cache of this module holds such entries yet, so it
 * selects none.
 */
public class IdentityCacheSelector extends CacheSelector<Serializable, Object> {

  private static final long serialVersionUID = 1L;

  public IdentityCacheSelector(String providerId) {
    // The provider id is the only criterion.
    super(providerId);
  }

}
