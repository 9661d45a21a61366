/*
 * Stand-in for the portal's key of a site: only the members that the social module calls.
 */
package org.welvelix.portal.mop;

import lombok.Value;

/**
 * A site of the portal: its type (a portal, a group's space, a user's dashboard) and its name.
 */
@Value
public class SiteKey {

  String typeName;

  String name;

  /**
   * @return the key of the portal site of this name
   */
  public static SiteKey portal(String name) {
    return new SiteKey("portal", name);
  }

}
