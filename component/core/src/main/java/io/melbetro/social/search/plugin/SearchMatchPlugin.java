package io.melbetro.social.search.plugin;

import io.melbetro.social.search.model.SearchMatchRequest;
import io.melbetro.social.search.model.SearchMatches;

/**
 * A contribution to a search of one content type: the ids of the objects whose fields, known to the plugin
 * and not to the index, match the searched term; the applications that own those fields register their
 * implementations in the container.
 */
public interface SearchMatchPlugin {

  /**
   * @return the content type of the searches that this plugin contributes to
   */
  String getContentType();

  SearchMatches search(SearchMatchRequest request);

}
