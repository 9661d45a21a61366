package org.welvelix.social.core.jpa.storage.dao;

import java.time.Instant;
import java.util.List;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.jpa.storage.entity.ActivityEntity;

/**
 * Reads and writes the stored activities.
 */
public class ActivityDAO extends GenericDAOJPAImpl<ActivityEntity> {

  /**
   * @return the activity of this id, null when there is none
   */
  public ActivityEntity find(long id) {
    return getEntityManager().find(ActivityEntity.class, id);
  }

  /**
   * @return the ids of a page of the activities whose publication is scheduled at the time or before, in the order
   *         of that time, then of the ids
   */
  public List<Long> getScheduledActivityIds(Instant time, int offset, int limit) {
    // Ordering by id after the time keeps the pages stable when activities share a time. An
    // activity scheduled exactly at the time is included.
    return getEntityManager().createQuery("SELECT a.id FROM SocActivityEntity a WHERE a.publicationDate <= :time"
        + " ORDER BY a.publicationDate, a.id", Long.class)
                             .setParameter("time", time)
                             .setFirstResult(offset)
                             .setMaxResults(limit)
                             .getResultList();
  }

}
