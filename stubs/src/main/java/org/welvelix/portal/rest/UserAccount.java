/*
 * Stand-in for the portal's REST API: only the members that the social module calls.
 */
package org.welvelix.portal.rest;

import lombok.Data;

/**
 * An account as a form gives it: its login, names, e-mail, password, role, language and whether it is enabled.
 */
@Data
public class UserAccount {

  private String  userName;

  private String  firstName;

  private String  lastName;

  private String  email;

  private String  password;

  private String  role;

  private String  language;

  private boolean enabled;

}
