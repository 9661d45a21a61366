package io.melbetro.social.activity.schedule;

import java.util.List;

import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.manager.ActivityManager;

/**
 * The publication of the scheduled objects of type activity: which are due at a time, and their publication, both
 * by the {@link ActivityManager}.
 */
public class ActivityPublicationPlugin {

  /**
   * The object type that this plugin answers for; getObjectType returns it.
   */
  public static final String    OBJECT_TYPE = "activity";

  private final ActivityManager activityManager;

  public ActivityPublicationPlugin(ActivityManager activityManager) {
    this.activityManager = activityManager;
  }

  public String getObjectType() {
    return OBJECT_TYPE;
  }

  /**
   * @return the ids of a page of the activities due at the timestamp, in milliseconds since the epoch
   */
  public List<String> getDueObjectIds(long timestamp, int offset, int limit) {
    // The ActivityManager pages the result: offset is the index of the first id and limit the page
    // size.
    return activityManager.getScheduledActivityIds(timestamp, offset, limit);
  }

  /**
   * @return the published activity, null when there is none of this id
   */
  public ExoSocialActivity publish(String objectId) {
    // The ActivityManager does the publication; this plugin adds no check before it.
    return activityManager.publishScheduledActivity(objectId);
  }

}
