package io.melbetro.social.search.model;

import java.util.List;
import java.util.Map;

/**
 * The ids of the objects that match a search, in ranking order, and the matched fields to show under some
 * of them, by id.
 */
public record SearchMatches(List<String> ids, Map<String, SearchFieldMatches> matches) {

  /**
   * One shared empty result, with unmodifiable lists, for searches that find nothing.
   */
  public static final SearchMatches EMPTY = new SearchMatches(List.of(), Map.of());

}
