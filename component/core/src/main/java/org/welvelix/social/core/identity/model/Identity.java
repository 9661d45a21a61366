package org.welvelix.social.core.identity.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A social identity: the object that an identity provider knows under its remote id, such as a user of
 * the organization store, with its profile.
 */
@Getter
public class Identity {

  private final String providerId;

  private final String remoteId;

  @Setter
  private Profile      profile;

  public Identity(String providerId, String remoteId) {
    this.providerId = providerId;
    this.remoteId = remoteId;
  }

}
