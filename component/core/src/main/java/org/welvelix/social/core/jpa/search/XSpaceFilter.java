package org.welvelix.social.core.jpa.search;

import org.welvelix.social.core.space.SpaceFilter;
import org.welvelix.social.core.space.SpaceListAccessType;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The criteria of a listing of spaces as the storage reads them: those of the space filter, with the viewer and
 * the spaces that the listing holds for it.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class XSpaceFilter extends SpaceFilter {

  private static final long   serialVersionUID = 1L;

  private String              remoteId;

  private SpaceListAccessType type;

  /**
   * Takes the criteria of the space filter.
   *
   * @return this filter
   */
  public XSpaceFilter setSpaceFilter(SpaceFilter filter) {
    // Only these criteria are copied. remoteId and type keep the values that are set on this
    // filter.
    setSpaceNameSearchCondition(filter.getSpaceNameSearchCondition());
    setTagNames(filter.getTagNames());
    setTemplateIds(filter.getTemplateIds());
    setSorting(filter.getSorting());
    setAfterId(filter.getAfterId());
    setFieldMatches(filter.isFieldMatches());
    // Returns this so that the call can be chained.
    return this;
  }

}
