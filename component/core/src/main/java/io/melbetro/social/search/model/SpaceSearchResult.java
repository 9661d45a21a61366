package io.melbetro.social.search.model;

import lombok.Value;

/**
 * A space that a search of the index found, by its id.
 */
@Value
public class SpaceSearchResult {

  long id;

}
