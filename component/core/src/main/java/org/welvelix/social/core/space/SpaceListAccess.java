package org.welvelix.social.core.space;

import io.melbetro.social.search.SpaceSearchConnector;
import io.melbetro.social.search.model.SearchFieldMatches;
import io.melbetro.social.search.model.SearchMatchRequest;
import io.melbetro.social.search.model.SearchMatches;
import io.melbetro.social.search.model.SpaceSearchFilter;
import io.melbetro.social.search.service.SearchMatchService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.core.jpa.search.XSpaceFilter;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.space.model.Space;

/**
 * A listing of spaces for a viewer, read by pages: from the index when a term or tags are searched and the index
 * is configured, else from the storage. A visible listing that asks the matches of the fields collects them once,
 * from the contributors of the space search, for the session of its viewer only; their ids join the index's
 * search, and their lines are read by {@link #getFieldMatches()}.
 */
public class SpaceListAccess {

  private static final String       CONTENT_TYPE  = "space";

  /** The page that sizes the contributors' search when the size is read before any page */
  private static final int          DEFAULT_LIMIT = 10;

  /** The most ids that the contributors' search is sized for */
  private static final int          MAX_MATCHES   = 1000;

  private final SpaceStorage        spaceStorage;

  private final SpaceSearchConnector searchConnector;

  private final String              userId;

  private final SpaceFilter         filter;

  private final SpaceListAccessType type;

  /** The searched term, without the fuzzy parts of the condition */
  private final String              term;

  private SearchMatches             matches;

  public SpaceListAccess(SpaceStorage spaceStorage,
                         SpaceSearchConnector searchConnector,
                         String userId,
                         SpaceFilter filter,
                         SpaceListAccessType type) {
    this.spaceStorage = spaceStorage;
    this.searchConnector = searchConnector;
    this.userId = userId;
    this.filter = filter;
    this.type = type;
    this.term = processCondition(filter.getSpaceNameSearchCondition());
  }

  public Space[] load(int offset, int limit) {
    if (!isSearchedInIndex()) {
      return spaceStorage.getSpacesByFilter(storageFilter(), offset, limit).toArray(Space[]::new);
    }
    // The contributors' search is sized to cover every id up to this page's end, with at most
    // MAX_MATCHES: offset 20 and limit 10 give 30, and offset 995 and limit 10 give 1000. The long
    // sum keeps offset plus limit from overflowing an int.
    return searchConnector.search(searchFilter(Math.min((long) offset + limit, MAX_MATCHES)), offset, limit)
                          .stream()
                          .map(result -> spaceStorage.getSpaceById(String.valueOf(result.getId())))
                          .filter(Objects::nonNull)
                          .toArray(Space[]::new);
  }

  public int getSize() {
    // Sizing by DEFAULT_LIMIT only matters when the size is read first. The matches are collected
    // once, so the first of getSize and load fixes the contributors' limit.
    return isSearchedInIndex() ? searchConnector.count(searchFilter(DEFAULT_LIMIT))
                               : spaceStorage.countSpacesByFilter(storageFilter());
  }

  /**
   * @return the lines of the matched fields of the listed spaces, by space id; empty when none was collected
   */
  public Map<String, SearchFieldMatches> getFieldMatches() {
    return matches == null ? Map.of() : matches.matches();
  }

  private boolean isSearchedInIndex() {
    // A condition of fuzzy parts only, such as "~2", leaves an empty term and, without tags, is
    // read from the storage.
    return searchConnector.isEnabled()
        && (!term.isEmpty() || filter.getTagNames() != null && !filter.getTagNames().isEmpty());
  }

  private XSpaceFilter storageFilter() {
    XSpaceFilter storageFilter = new XSpaceFilter().setSpaceFilter(filter);
    // The storage gets the condition with its fuzzy parts removed, like the index does.
    storageFilter.setSpaceNameSearchCondition(term);
    storageFilter.setRemoteId(userId);
    storageFilter.setType(type);
    return storageFilter;
  }

  /**
   * @param limit how many ids the contributors' search needs, when it is asked first
   */
  private SpaceSearchFilter searchFilter(long limit) {
    return new SpaceSearchFilter(userId,
                                 0,
                                 type == SpaceListAccessType.MEMBER_FILTER ? "members" : null,
                                 filter.getTemplateIds(),
                                 filter.getSorting(),
                                 filter.getAfterId(),
                                 term,
                                 type == SpaceListAccessType.ACCESSIBLE_FILTER,
                                 filter.getTagNames(),
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 collectMatches((int) limit).ids());
  }

  private SearchMatches collectMatches(int limit) {
    // Collected at most once per listing. Later pages reuse the first result, even when they would
    // need a larger limit.
    if (matches == null) {
      ConversationState state = ConversationState.getCurrent();
      // Asked only for the viewer's own session: the current identity must be the listing's user.
      // Anything else gives EMPTY, which also stops later collection.
      boolean asked = type == SpaceListAccessType.VISIBLE && filter.isFieldMatches() && !term.isEmpty()
          && state != null && state.getIdentity() != null && userId.equals(state.getIdentity().getUserId());
      matches = asked ? ExoContainerContext.getService(SearchMatchService.class)
                                           .collect(CONTENT_TYPE,
                                                    new SearchMatchRequest(state.getIdentity(), term, List.of(), limit,
                                                                           null),
                                                    List.of())
                      : SearchMatches.EMPTY;
    }
    return matches;
  }

  /**
   * @return the words of the condition without their fuzzy part (from a ~ on), empty when none is left
   */
  private static String processCondition(String condition) {
    // For example, "  ali~1 bob~ ~2 " gives "ali bob": each word loses its part from the first ~,
    // and words left empty are dropped.
    return condition == null ? ""
                             : Arrays.stream(condition.trim().split("\\s+"))
                                     .map(word -> word.split("~", 2)[0])
                                     .filter(word -> !word.isEmpty())
                                     .collect(Collectors.joining(" "));
  }

}
