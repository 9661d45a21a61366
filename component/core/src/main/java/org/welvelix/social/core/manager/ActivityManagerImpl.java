/*
 * Publishes scheduled activities. A publish moves the stored publication time into the posted time
 * and clears it, then returns a small model holding the id, title and posted time.
 */
package org.welvelix.social.core.manager;

import java.time.Instant;
import java.util.List;

import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.activity.model.ExoSocialActivityImpl;
import org.welvelix.social.core.jpa.storage.dao.ActivityDAO;
import org.welvelix.social.core.jpa.storage.entity.ActivityEntity;

/**
 * The activities in the database, through JPA. A scheduled activity holds its publication time until it is
 * published.
 */
public class ActivityManagerImpl implements ActivityManager {

  private final ActivityDAO activityDAO;

  public ActivityManagerImpl(ActivityDAO activityDAO) {
    this.activityDAO = activityDAO;
  }

  @Override
  public List<String> getScheduledActivityIds(long timestamp, int offset, int limit) {
    // The millisecond timestamp becomes an Instant for the DAO. Each id the DAO returns comes back
    // as its decimal string, in the DAO's order.
    return activityDAO.getScheduledActivityIds(Instant.ofEpochMilli(timestamp), offset, limit)
                      .stream()
                      .map(String::valueOf)
                      .toList();
  }

  @Override
  public ExoSocialActivity publishScheduledActivity(String activityId) {
    // A non-numeric id makes parseLong throw NumberFormatException, and an id with no stored
    // entity returns null.
    ActivityEntity entity = activityDAO.find(Long.parseLong(activityId));
    if (entity == null) {
      return null;
    }
    // An activity already published keeps the time it was posted at
    if (entity.getPublicationDate() != null) {
      entity.setPosted(entity.getPublicationDate());
      entity.setPublicationDate(null);
      entity = activityDAO.update(entity);
    }
    ExoSocialActivity activity = new ExoSocialActivityImpl();
    activity.setId(String.valueOf(entity.getId()));
    activity.setTitle(entity.getTitle());
    // The posted time stays null when the entity has none.
    activity.setPostedTime(entity.getPosted() == null ? null : entity.getPosted().toEpochMilli());
    return activity;
  }

}
