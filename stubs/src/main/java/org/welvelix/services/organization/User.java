/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

import java.util.Date;

/**
 * A user account of the organization store.
 */
public interface User {

  String getUserName();

  String getPassword();

  void setPassword(String password);

  String getFirstName();

  void setFirstName(String firstName);

  String getLastName();

  void setLastName(String lastName);

  String getEmail();

  void setEmail(String email);

  boolean isEnabled();

  String getCreationSource();

  void setCreationSource(String creationSource);

  Date getCreatedDate();

  void setCreatedDate(Date createdDate);

}
