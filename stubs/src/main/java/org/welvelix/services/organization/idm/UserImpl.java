/*
 * Stand-in for the platform's organization store: its user.
 */
package org.welvelix.services.organization.idm;

import java.util.Date;

import org.welvelix.services.organization.User;

import lombok.Getter;
import lombok.Setter;

/**
 * A user of the organization store, by its name.
 */
@Getter
@Setter
public class UserImpl implements User {

  private final String userName;

  private String       password;

  private String       firstName;

  private String       lastName;

  private String       email;

  private boolean      enabled = true;

  private String       creationSource;

  private Date         createdDate;

  public UserImpl(String userName) {
    this.userName = userName;
  }

}
