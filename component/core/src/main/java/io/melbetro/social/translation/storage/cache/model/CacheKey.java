package io.melbetro.social.translation.storage.cache.model;

import java.io.Serializable;

import lombok.Value;

/**
 * The key of the cached translations of a field of an object.
 */
@Value
public class CacheKey implements Serializable {

  private static final long serialVersionUID = 1L;

  String                    objectType;

  String                    objectId;

  String                    fieldName;

}
