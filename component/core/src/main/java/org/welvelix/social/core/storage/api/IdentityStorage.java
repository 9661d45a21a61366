package org.welvelix.social.core.storage.api;

import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;

/**
 * Keeps the identities and their profiles.
 */
public interface IdentityStorage {

  /**
   * @return the stored identity of the remote id of the provider, without its profile, null when there is none
   */
  Identity findIdentity(String providerId, String remoteId);

  /**
   * @return the stored identity of this id, without its profile, null when there is none
   */
  Identity findIdentityById(String id);

  /**
   * Stores a new identity, and gives it its id.
   */
  void saveIdentity(Identity identity);

  /**
   * Stores whether the stored identity is enabled and deleted.
   */
  void updateIdentity(Identity identity);

  /**
   * Fills the profile with the properties stored for its identity.
   *
   * @return the profile
   */
  Profile loadProfile(Profile profile);

  /**
   * Stores the properties of the profile in place of those stored for its identity.
   */
  void updateProfile(Profile profile);

}
