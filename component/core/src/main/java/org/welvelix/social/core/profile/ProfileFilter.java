package org.welvelix.social.core.profile;

import lombok.Data;

/**
 * The criteria of a search of the profiles: a name, the state of the enrollment, and whether the user has ever
 * signed in; a null criterion narrows nothing.
 */
@Data
public class ProfileFilter {

  /** The profiles that have an enrollment date */
  public static final String ENROLLED               = "enrolled";

  /** The profiles that have no enrollment date */
  public static final String NOT_ENROLLED           = "notEnrolled";

  /** The profiles that can't be enrolled any more: their users have signed in without an enrollment */
  public static final String NO_ENROLLMENT_POSSIBLE = "noEnrollmentPossible";

  /** The start of the words of the full name */
  private String             name;

  /** One of {@link #ENROLLED}, {@link #NOT_ENROLLED} and {@link #NO_ENROLLMENT_POSSIBLE} */
  private String             enrollmentStatus;

  /** Whether the user has a last login time */
  private Boolean            connected;

}
