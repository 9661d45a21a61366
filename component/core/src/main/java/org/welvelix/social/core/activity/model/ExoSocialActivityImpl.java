package org.welvelix.social.core.activity.model;

import lombok.Data;

/**
 * An activity as the {@link org.welvelix.social.core.manager.ActivityManager} gives it.
 */
@Data
public class ExoSocialActivityImpl implements ExoSocialActivity {

  private String id;

  private String title;

  private Long   postedTime;

}
