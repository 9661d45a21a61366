/*
 * Stand-in for the portal's layout service: only the members that the social module calls.
 */
package org.welvelix.portal.mop.service;

import org.welvelix.portal.config.model.Page;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.portal.mop.SiteKey;
import org.welvelix.portal.mop.page.PageKey;

/**
 * The sites and pages of the portal. They belong to the host portal, which is not part of this module: here there
 * are none, and every look-up answers null, as for a site or page that does not exist.
 */
public class LayoutService {

  /**
   * @return the page, null when there is none
   */
  public Page getPage(PageKey pageKey) {
    return null;
  }

  /**
   * @return the site, null when there is none
   */
  public PortalConfig getPortalConfig(SiteKey siteKey) {
    return null;
  }

}
