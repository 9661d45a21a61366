package org.welvelix.social.core.storage.cache.model.key;

import java.io.Serializable;

import org.welvelix.social.core.space.SpaceFilter;

import lombok.Value;

/**
 * The key of the cached listings of the spaces of a user, of a kind, by their criteria: a copy of the filter,
 * so that changing the caller's filter changes no key.
 */
@Value
public class SpaceFilterKey implements Serializable {

  private static final long serialVersionUID = 1L;

  String                    userId;

  SpaceFilter               filter;

  SpaceType                 type;

  public SpaceFilterKey(String userId, SpaceFilter filter, SpaceType type) {
    this.userId = userId;
    // Cloned so that later changes to the caller's filter fields leave this key's equality and
    // hash as they were. The copy is shallow.
    this.filter = filter == null ? null : filter.clone();
    this.type = type;
  }

}
