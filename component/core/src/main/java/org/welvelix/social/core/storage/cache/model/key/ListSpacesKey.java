package org.welvelix.social.core.storage.cache.model.key;

import java.io.Serializable;

import lombok.Value;

/**
 * The key of a cached page of a listing of spaces.
 */
@Value
public class ListSpacesKey implements Serializable {

  private static final long serialVersionUID = 1L;

  SpaceFilterKey            key;

  /**
   * Pages are cached apart: the same criteria with another offset or limit make another entry.
   */
  long                      offset;

  long                      limit;

}
