package org.welvelix.social.core.storage.cache.selector;

import java.io.Serializable;

/**
 * Selects the cached identities of an identity provider.
 */
public class IdentityCacheSelector extends CacheSelector<Serializable, Object> {

  private static final long serialVersionUID = 1L;

  public IdentityCacheSelector(String providerId) {
    super(providerId);
  }

}
