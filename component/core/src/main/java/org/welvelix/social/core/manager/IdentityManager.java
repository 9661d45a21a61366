package org.welvelix.social.core.manager;

import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;

/**
 * Gives the identities with their profiles, and keeps their profiles.
 */
public interface IdentityManager {

  /** The event broadcast with the modifier as source and the profile as data when a profile is updated. */
  String PROFILE_UPDATED = "social.profile.updated";

  /**
   * @return the identity of the remote id of the provider, with its profile, created when it is not stored yet
   *         and the provider knows the remote id; null when it doesn't
   */
  Identity getOrCreateIdentity(String providerId, String remoteId);

  /**
   * @return the identity of the user of the organization store, as {@link #getOrCreateIdentity} gives it
   */
  Identity getOrCreateUserIdentity(String userName);

  /**
   * @return the identity of the group of the organization store, as {@link #getOrCreateIdentity} gives it
   */
  Identity getOrCreateGroupIdentity(String groupId);

  /**
   * @return the identity of this id, with its profile, null when there is none
   */
  Identity getIdentity(String id);

  /**
   * @see #getIdentity(String)
   */
  default Identity getIdentity(long id) {
    return getIdentity(String.valueOf(id));
  }

  /**
   * Stores the profile, and tells the listeners of {@link #PROFILE_UPDATED}.
   */
  void updateProfile(Profile profile);

  /**
   * Stores the profile, and tells the listeners of {@link #PROFILE_UPDATED} when broadcast is true.
   */
  void updateProfile(Profile profile, boolean broadcast);

  /**
   * Stores the profile as changed by the modifier, and tells the listeners of {@link #PROFILE_UPDATED} when
   * broadcast is true.
   */
  void updateProfile(Profile profile, String modifier, boolean broadcast);

  /**
   * Stores one property of the identity's profile, leaving its other stored properties as they are, and sets it
   * on the profile that the identity carries.
   */
  void updateProfileProperty(Identity identity, String name, String value);

}
