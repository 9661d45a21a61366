package org.welvelix.social.core.space;

import java.io.Serializable;
import java.util.List;

import org.welvelix.social.core.search.Sorting;

import lombok.Data;

/**
 * The criteria of a listing of spaces: the searched name, the tags of which the spaces carry one, the templates
 * whose hidden spaces the viewer administers (0 standing for all of them), the order, and for a keyset walk the
 * id after which the listing goes on. The fieldMatches flag asks the matches of the fields that the index does
 * not know.
 */
@Data
public class SpaceFilter implements Cloneable, Serializable {

  private static final long serialVersionUID = 1L;

  private String            spaceNameSearchCondition;

  private List<String>      tagNames;

  private List<Long>        templateIds;

  private Sorting           sorting;

  private Long              afterId;

  private boolean           fieldMatches;

  /**
   * @return whether the listing goes on after a space id, rather than from an offset
   */
  public boolean isKeyset() {
    // A null afterId means offset paging; any id, 0 included, means a keyset walk.
    return afterId != null;
  }

  @Override
  public SpaceFilter clone() { // NOSONAR the criteria are replaced, never changed in place
    try {
      // super.clone copies the fields only: the tag and template lists and the sorting stay shared
      // with the original.
      return (SpaceFilter) super.clone();
    } catch (CloneNotSupportedException e) {
      // Reached never, since the class implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

}
