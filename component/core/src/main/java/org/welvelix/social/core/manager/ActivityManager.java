package org.welvelix.social.core.manager;

import java.util.List;

import org.welvelix.social.core.activity.model.ExoSocialActivity;

/**
 * Gives the activities whose publication is scheduled, and publishes them.
 */
public interface ActivityManager {

  /**
   * @return the ids of a page of the activities whose publication is scheduled at the timestamp, in milliseconds
   *         since the epoch, or before, in the order of their publication time
   */
  List<String> getScheduledActivityIds(long timestamp, int offset, int limit);

  /**
   * Publishes the activity at its scheduled time: it is posted then, and no longer scheduled.
   *
   * @return the activity, as it is once published; null when there is no activity of this id
   */
  ExoSocialActivity publishScheduledActivity(String activityId);

}
