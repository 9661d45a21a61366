package io.melbetro.social.core.profileproperty.exception;

import lombok.Getter;

/**
 * A value of a profile form that is refused: its message is the key of the refusal, such as
 * profile.formField.notAllowed.
 */
@Getter
public class ProfileFormFieldException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /** The property refused, as the form named it. */
  private final String      propertyName;

  /**
   * The key becomes the message that getMessage returns. The property name is kept as the form
   * sent it, even when no setting has that name.
   */
  public ProfileFormFieldException(String messageKey, String propertyName) {
    super(messageKey);
    this.propertyName = propertyName;
  }

}
