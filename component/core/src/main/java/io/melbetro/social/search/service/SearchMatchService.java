package io.melbetro.social.search.service;

import io.melbetro.social.common.ContainerPlugins;
import io.melbetro.social.search.model.SearchFieldMatches;
import io.melbetro.social.search.model.SearchMatchRequest;
import io.melbetro.social.search.model.SearchMatches;
import io.melbetro.social.search.plugin.SearchMatchPlugin;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

/**
 * The matches that the {@link SearchMatchPlugin}s of a content type contribute to a search: first the
 * plugins of the current container, asked in the order of their class names, then the legacy ones in their
 * given order. An id is kept once, with the line of the first plugin that gave it; a plugin that fails is
 * left out without stopping the others.
 */
@Service
public class SearchMatchService {

  private static final Log     LOG        = LogFactory.getLog(SearchMatchService.class);

  /** The most ids that the plugins contribute together */
  private static final int     MAX_IDS    = 1000;

  /** The ids that the index knows: nothing else can reach the query that they are put in */
  private static final Pattern ID_PATTERN = Pattern.compile("[A-Za-z0-9_-]{1,64}");

  /**
   * @return the merged matches, {@link SearchMatches#EMPTY} when there is none, the content type is blank or
   *         the request is missing
   */
  public SearchMatches collect(String contentType, SearchMatchRequest request, List<SearchMatchPlugin> legacyPlugins) {
    // A missing type or request returns before any plugin is looked up or asked.
    if (contentType == null || contentType.isBlank() || request == null) {
      return SearchMatches.EMPTY;
    }
    // The legacy plugins are added to this list after the container's, so the container's ids win
    // a duplicate.
    List<SearchMatchPlugin> plugins = ContainerPlugins.getPlugins(SearchMatchPlugin.class,
                                                                  plugin -> isOfType(plugin, contentType));
    if (legacyPlugins != null) {
      legacyPlugins.stream().filter(plugin -> isOfType(plugin, contentType)).forEach(plugins::add);
    }
    Set<String> ids = new LinkedHashSet<>();
    Map<String, SearchFieldMatches> matches = new HashMap<>();
    for (SearchMatchPlugin plugin : plugins) {
      SearchMatches answer = search(plugin, request);
      if (answer == null || answer.ids() == null) {
        continue;
      }
      for (String id : answer.ids()) {
        // The size is checked first, so once 1000 ids are kept every later id is dropped. The id
        // is added last, so a null or ill-formed id never takes a place. An id already kept keeps
        // the line of the plugin that gave it first.
        if (ids.size() < MAX_IDS && id != null && ID_PATTERN.matcher(id).matches() && ids.add(id)) {
          // A kept id without a line stays in the ids, with no entry in the matches.
          SearchFieldMatches line = answer.matches() == null ? null : answer.matches().get(id);
          if (line != null) {
            matches.put(id, line);
          }
        }
      }
    }
    // List.copyOf keeps the order in which the ids were first given.
    return ids.isEmpty() ? SearchMatches.EMPTY : new SearchMatches(List.copyOf(ids), matches);
  }

  /**
   * A plugin whose content type can't be read is logged and left out, as if of another type.
   */
  private static boolean isOfType(SearchMatchPlugin plugin, String contentType) {
    try {
      return contentType.equals(plugin.getContentType());
    } catch (RuntimeException e) {
      LOG.warn("The content type of plugin " + plugin.getClass().getName() + " can't be read", e);
      return false;
    }
  }

  /**
   * The null returned on failure is skipped by the caller like a null answer.
   */
  private static SearchMatches search(SearchMatchPlugin plugin, SearchMatchRequest request) {
    try {
      return plugin.search(request);
    } catch (RuntimeException e) {
      LOG.warn("The search of plugin " + plugin.getClass().getName() + " failed", e);
      return null;
    }
  }

}
