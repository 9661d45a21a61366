/*
 * Stand-in for the platform's manager of resource bundles: only the members that the social module calls.
 */
package org.welvelix.services.resources;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the label bundles that the classpath holds.
 */
public class ResourceBundleManager {

  /**
   * @return the navigation bundle of the site in the language, read from
   *         {@code locale/navigation/<siteType>/<siteName>[_<language>].properties}; null when there is none
   */
  public ResourceBundle getNavigationResourceBundle(String language, String siteType, String siteName) {
    try {
      return ResourceBundle.getBundle("locale.navigation." + siteType + "." + siteName, Locale.forLanguageTag(language));
    } catch (MissingResourceException e) {
      return null;
    }
  }

}
