package org.welvelix.social.core.jpa.storage.dao;

import jakarta.persistence.TypedQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.jpa.search.XSpaceFilter;
import org.welvelix.social.core.jpa.storage.entity.SpaceEntity;
import org.welvelix.social.core.search.Sorting;
import org.welvelix.social.core.space.SpaceListAccessType;
import org.welvelix.social.core.space.model.Space;

/**
 * Reads the stored spaces.
 */
public class SpaceDAO extends GenericDAOJPAImpl<SpaceEntity> {

  /**
   * @return the space of this id, null when there is none
   */
  public SpaceEntity find(long id) {
    return getEntityManager().find(SpaceEntity.class, id);
  }

  /**
   * @return the page of the spaces that the filter holds: after its after id in the order of ids, else in the
   *         order of its sorting (by title, else by id)
   */
  public List<SpaceEntity> getSpacesByFilter(XSpaceFilter filter, long offset, long limit) {
    Sorting sorting = filter.getSorting();
    // A keyset page must follow ids, since its bound is on the id. A title sort adds the id to
    // break ties, so that spaces of equal title keep one order from page to page. Any sorting
    // other than by title falls back to ids.
    String order = !filter.isKeyset() && sorting != null && sorting.getSortBy() == Sorting.SortBy.TITLE
        ? " ORDER BY s.displayName " + (sorting.getOrderBy() == Sorting.OrderBy.DESC ? "DESC" : "ASC") + ", s.id"
        : " ORDER BY s.id";
    // Offset and limit are narrowed to int, the type these setters take.
    return query("SELECT s FROM SocSpaceEntity s", filter, order, SpaceEntity.class).setFirstResult((int) offset)
                                                                                  .setMaxResults((int) limit)
                                                                                  .getResultList();
  }

  /**
   * Counts under the same conditions as the pages, including the after id of a keyset filter. It
   * takes no order, and the long count is narrowed to int.
   */
  public int countSpacesByFilter(XSpaceFilter filter) {
    return query("SELECT COUNT(s) FROM SocSpaceEntity s", filter, "", Long.class).getSingleResult().intValue();
  }

  /**
   * The viewer's condition mirrors the permission tokens of the index: a space is visible to all unless hidden;
   * its members may open it, and the administrators of its template (or of all, template 0) a hidden one.
   */
  private <T> TypedQuery<T> query(String select, XSpaceFilter filter, String order, Class<T> type) {
    // The always-true start lets every later condition begin with AND.
    StringBuilder jpql = new StringBuilder(select).append(" WHERE 1 = 1");
    Map<String, Object> parameters = new HashMap<>();
    SpaceListAccessType listType = filter.getType();
    if (listType != null) {
      // Membership opens a space whatever the list type.
      StringBuilder condition = new StringBuilder(":userId MEMBER OF s.members");
      parameters.put("userId", filter.getRemoteId());
      List<Long> templateIds = filter.getTemplateIds() == null ? List.of() : filter.getTemplateIds();
      // A member filter, or a viewer with no template ids, adds no hidden spaces. Only
      // administrators of templates see hidden spaces they aren't members of.
      if (listType != SpaceListAccessType.MEMBER_FILTER && !templateIds.isEmpty()) {
        condition.append(" OR s.visibility = :hidden");
        parameters.put("hidden", Space.HIDDEN);
        // Template 0 stands for all templates, so every hidden space is added. Without it, AND
        // binds tighter than OR, and only hidden spaces of the listed templates are added.
        if (!templateIds.contains(0L)) {
          condition.append(" AND s.templateId IN :templateIds");
          parameters.put("templateIds", templateIds);
        }
      }
      // Visible and all-filter lists add every space that isn't hidden. A second put of "hidden"
      // keeps a single entry with the same value.
      if (listType == SpaceListAccessType.VISIBLE || listType == SpaceListAccessType.ALL_FILTER) {
        condition.append(" OR s.visibility <> :hidden");
        parameters.put("hidden", Space.HIDDEN);
      }
      // The parentheses keep the ORs from escaping the AND with the conditions that follow.
      jpql.append(" AND (").append(condition).append(')');
    }
    String term = filter.getSpaceNameSearchCondition();
    if (term != null && !term.isEmpty()) {
      jpql.append(" AND LOWER(s.displayName) LIKE :term");
      // A case-insensitive substring match on the display name. A null or empty term adds no
      // condition.
      parameters.put("term", "%" + term.toLowerCase() + "%");
    }
    if (filter.isKeyset()) {
      jpql.append(" AND s.id > :afterId");
      parameters.put("afterId", filter.getAfterId());
    }
    TypedQuery<T> query = getEntityManager().createQuery(jpql.append(order).toString(), type);
    // The map holds exactly the parameters whose placeholders were appended. Binding a name that
    // isn't in the query would throw.
    parameters.forEach(query::setParameter);
    return query;
  }

}
