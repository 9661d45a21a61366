package org.welvelix.social.core.space.model;

import lombok.Data;

/**
 * A space: its names, its visibility and registration, the template that it was created from (0 for none), and
 * the users that are its members, its managers, invited to it or asking to join it.
 */
@Data
public class Space {

  /** The visibility of a space that only its members may see */
  public static final String HIDDEN = "hidden";

  private String             id;

  private String             prettyName;

  private String             displayName;

  /**
   * Compared with HIDDEN; only the members of a hidden space may see it.
   */
  private String             visibility;

  private String             registration;

  /**
   * A primitive, so 0 rather than null stands for no template.
   */
  private long               templateId;

  private String[]           members;

  private String[]           managers;

  private String[]           invitedUsers;

  private String[]           pendingUsers;

}
