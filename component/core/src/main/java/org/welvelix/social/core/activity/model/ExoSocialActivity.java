package org.welvelix.social.core.activity.model;

/**
 * An activity of a stream: its id, its title and the time it was posted, none while its publication is scheduled.
 */
public interface ExoSocialActivity {

  String getId();

  void setId(String id);

  String getTitle();

  void setTitle(String title);

  /**
   * @return the time the activity was posted, in milliseconds since the epoch, null while it is not published
   */
  Long getPostedTime();

  /**
   * Setting null marks the activity as not published.
   */
  void setPostedTime(Long postedTime);

}
