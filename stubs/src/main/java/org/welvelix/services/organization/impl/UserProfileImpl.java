/*
 * Stand-in for the platform's organization store: its user profile.
 */
package org.welvelix.services.organization.impl;

import java.util.HashMap;
import java.util.Map;

import org.welvelix.services.organization.UserProfile;

import lombok.Getter;

/**
 * The profile of a user of the organization store: its attributes by name.
 */
@Getter
public class UserProfileImpl implements UserProfile {

  private final String              userName;

  private final Map<String, String> attributes = new HashMap<>();

  public UserProfileImpl(String userName) {
    this.userName = userName;
  }

  @Override
  public String getAttribute(String name) {
    return attributes.get(name);
  }

  @Override
  public void setAttribute(String name, String value) {
    attributes.put(name, value);
  }

}
