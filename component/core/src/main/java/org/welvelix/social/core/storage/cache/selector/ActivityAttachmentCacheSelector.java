package org.welvelix.social.core.storage.cache.selector;

import java.io.Serializable;

/**
 * Selects the cached entries of the attachments of an activity. No cache of this module holds such entries yet, so
 * it selects none.
 */
public class ActivityAttachmentCacheSelector extends CacheSelector<Serializable, Object> {

  private static final long serialVersionUID = 1L;

  public ActivityAttachmentCacheSelector(String activityId) {
    // The activity id is the only criterion, so selectors of one activity are equal on every node.
    super(activityId);
  }

}
