package org.welvelix.social.core.identity.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The profile of an {@link Identity}: its properties by name.
 */
@Getter
public class Profile {

  /** The kind of account that the identity is, kept by the platform and never set through the profile. */
  public static final String        ACCOUNT_KIND    = "accountKind";

  /** When the user last signed in, in milliseconds since the epoch. */
  public static final String        LAST_LOGIN_TIME = "lastLoginTime";

  /** When the user was enrolled, in milliseconds since the epoch. */
  public static final String        ENROLLMENT_DATE = "enrollmentDate";

  /** "true" when the identity is an external user's. */
  public static final String        EXTERNAL        = "external";

  /** What an update of the profile changes. */
  public enum UpdateType {
    /** The properties that the user fills in on the forms, which the group-synchronized ones follow. */
    CONTACT
  }

  /**
   * The storage reads and writes the profile by this identity's id.
   */
  private final Identity            identity;

  private final Map<String, Object> properties      = new HashMap<>();

  /** What the next update of the profile changes, null when it isn't said. */
  @Setter
  private List<UpdateType>          listUpdateTypes;

  public Profile(Identity identity) {
    this.identity = identity;
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  /**
   * A null value is kept as an entry. RDBMSIdentityStorageImpl.updateProfile leaves it out when it
   * stores the profile.
   */
  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  public void removeProperty(String name) {
    properties.remove(name);
  }

}
