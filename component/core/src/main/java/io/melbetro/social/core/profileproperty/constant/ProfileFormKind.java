package io.melbetro.social.core.profileproperty.constant;

import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;

/**
 * The forms where users fill in the properties of their profile.
 */
public enum ProfileFormKind {

  /** The form of a user's own account. */
  ACCOUNT,

  /** The form of a user who registers. */
  REGISTRATION;

  /**
   * @return true when the setting's flag names this form
   */
  public boolean isFlagged(ProfilePropertySetting setting) {
    // Every form other than ACCOUNT reads the registration flag, including any constant added
    // later.
    return this == ACCOUNT ? setting.isListedOnAccountForm() : setting.isListedOnRegistration();
  }

}
