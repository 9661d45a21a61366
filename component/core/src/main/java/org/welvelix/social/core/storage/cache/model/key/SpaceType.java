package org.welvelix.social.core.storage.cache.model.key;

/**
 * The kind of a cached list of a user's spaces.
 */
public enum SpaceType {
  /**
   * LATEST_ACCESSED lists are always dropped on the user's new access to a space.
   */
  LATEST_ACCESSED, MEMBER, MANAGER, ACCESSIBLE
}
