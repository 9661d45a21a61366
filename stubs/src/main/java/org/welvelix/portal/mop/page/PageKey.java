/*
 * Stand-in for the portal's key of a page: only the members that the social module calls.
 */
package org.welvelix.portal.mop.page;

import org.welvelix.portal.mop.SiteKey;

import lombok.Value;

/**
 * A page of a site, referred to as {@code siteType::siteName::pageName}.
 */
@Value
public class PageKey {

  SiteKey site;

  String  name;

  /**
   * @return the key that the reference names
   * @throws IllegalArgumentException when the reference is not of the form siteType::siteName::pageName
   */
  public static PageKey parse(String reference) {
    String[] parts = reference.split("::");
    if (parts.length != 3) {
      throw new IllegalArgumentException("Not a page reference: " + reference);
    }
    return new PageKey(new SiteKey(parts[0], parts[1]), parts[2]);
  }

}
