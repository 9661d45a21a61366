package org.welvelix.social.core.identity.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A social identity: the object that an identity provider knows under its remote id, such as a user of
 * the organization store, with its profile.
 */
@Getter
@Setter
public class Identity {

  /** The id that the identity storage gives it, null until it is stored. */
  private String  id;

  private String  providerId;

  private String  remoteId;

  /**
   * A new identity is enabled unless it is set otherwise.
   */
  private boolean enable = true;

  private boolean deleted;

  private Profile profile;

  public Identity(String id) {
    this.id = id;
  }

  public Identity(String providerId, String remoteId) {
    this.providerId = providerId;
    this.remoteId = remoteId;
  }

  /**
   * @return the kind of account that the profile carries, null when it carries none
   */
  public String getAccountKind() {
    // The property must hold a String, or the cast throws.
    return profile == null ? null : (String) profile.getProperty(Profile.ACCOUNT_KIND);
  }

  /**
   * @return true when the profile marks the identity as an external user's
   */
  public boolean isExternal() {
    // Only the string "true" counts: a Boolean true or "TRUE" doesn't.
    return profile != null && "true".equals(profile.getProperty(Profile.EXTERNAL));
  }

}
