package org.welvelix.social.core.storage.cache.selector;

import java.io.Serializable;

import org.welvelix.social.core.search.Sorting;
import org.welvelix.social.core.storage.cache.model.key.ListSpacesKey;
import org.welvelix.social.core.storage.cache.model.key.SpaceFilterKey;
import org.welvelix.social.core.storage.cache.model.key.SpaceType;

/**
 * Selects the cached lists of a user's spaces that the user's latest access to a space changes: the list of the
 * latest accessed ones, and any list sorted by last visit.
 */
public class LastAccessedSpacesCacheSelector extends CacheSelector<Serializable, Object> {

  private static final long serialVersionUID = 1L;

  private final String      userId;

  public LastAccessedSpacesCacheSelector(String userId) {
    super(userId);
    // Kept apart from the criteria, which are private to the base class.
    this.userId = userId;
  }

  @Override
  public boolean select(Serializable key, Object value) {
    // Keys of other kinds, or without a filter key, are never selected.
    if (!(key instanceof ListSpacesKey listKey) || listKey.getKey() == null) {
      return false;
    }
    SpaceFilterKey filterKey = listKey.getKey();
    Sorting sorting = filterKey.getFilter() == null ? null : filterKey.getFilter().getSorting();
    // Only this user's lists are selected. Latest accessed lists are always selected; others only
    // when sorted by last visit, whose order the access changes.
    return userId.equals(filterKey.getUserId())
        && (filterKey.getType() == SpaceType.LATEST_ACCESSED
            || sorting != null && sorting.getSortBy() == Sorting.SortBy.LASTVISITED);
  }

}
