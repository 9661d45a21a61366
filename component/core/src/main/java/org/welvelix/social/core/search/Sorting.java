package org.welvelix.social.core.search;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The order of a listing: the field that it is sorted by, and the direction.
 */
@Data
@AllArgsConstructor
public class Sorting implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * A LASTVISITED order changes on each visit, so the cache selector of the latest accessed spaces
   * drops such listings.
   */
  public enum SortBy {
    TITLE, LASTVISITED
  }

  public enum OrderBy {
    ASC, DESC
  }

  private SortBy  sortBy;

  private OrderBy orderBy;

}
