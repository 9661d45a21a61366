/*
 * Stand-in for the portal's configuration service of the users: only the members that the social module calls.
 */
package org.welvelix.portal.config;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;

/**
 * Keeps the portal's choices of each user, in the user's own settings.
 */
public class UserPortalConfigService {

  private static final Scope   HOME_PAGE_SCOPE = Scope.APPLICATION.id("UserPortalConfig");

  private final SettingService settingService;

  public UserPortalConfigService(SettingService settingService) {
    this.settingService = settingService;
  }

  /**
   * Keeps the page that the portal opens first for the user.
   */
  public void setUserHomePage(String username, String uri) {
    settingService.set(Context.USER.id(username), HOME_PAGE_SCOPE, "homePage", SettingValue.create(uri));
  }

}
