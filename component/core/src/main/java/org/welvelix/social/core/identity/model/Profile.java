package org.welvelix.social.core.identity.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

/**
 * The profile of an {@link Identity}: its properties by name.
 */
@Getter
public class Profile {

  /** The kind of account that the identity is, kept by the platform and never set through the profile. */
  public static final String        ACCOUNT_KIND    = "accountKind";

  /** When the user last signed in, in milliseconds since the epoch. */
  public static final String        LAST_LOGIN_TIME = "lastLoginTime";

  /** "true" when the identity is an external user's. */
  public static final String        EXTERNAL        = "external";

  private final Identity            identity;

  private final Map<String, Object> properties      = new HashMap<>();

  public Profile(Identity identity) {
    this.identity = identity;
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  public void removeProperty(String name) {
    properties.remove(name);
  }

}
