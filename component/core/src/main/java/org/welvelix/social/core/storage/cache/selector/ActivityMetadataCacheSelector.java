package org.welvelix.social.core.storage.cache.selector;

import java.io.Serializable;

/**
 * Selects the cached entries of the activities that carry a metadata of a type on an object. No cache of this
 * module holds such entries yet, so it selects none.
 */
public class ActivityMetadataCacheSelector extends CacheSelector<Serializable, Object> {

  private static final long serialVersionUID = 1L;

  public ActivityMetadataCacheSelector(String metadataTypeName, String objectId) {
    // Both values are criteria, in this order; the same object under another type makes another
    // selector.
    super(metadataTypeName, objectId);
  }

}
