package io.melbetro.social.organizationalchart.service;

import io.melbetro.common.ContainerTransactional;

import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.portal.config.UserACL;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * The settings of an organizational chart application, changed by an administrator only: the user at its
 * center, an enabled user's identity id or the marker of the user who views it, and whether it shows its header
 * title.
 */
@Service
public class OrganizationalChartSettingService {

  /** The center user that stands for the user who views the chart. */
  private static final String CONNECTED_USER      = "@connected@";

  private static final String SCOPE_PREFIX        = "organizationalChart";

  private static final String CENTER_USER         = "organizationalChartCenterUser";

  private static final String HAS_HEADER_TITLE    = "organizationalChartHasHeaderTitle";

  // An identity or application id: digits that a long holds
  private static final Pattern ID_PATTERN         = Pattern.compile("\\d{1,18}");

  @Autowired
  private SettingService      settingService;

  @Autowired
  private IdentityManager     identityManager;

  @Autowired
  private UserACL             userAcl;

  public boolean canEdit(String userName) {
    // Blank names are refused before the ACL is asked for an identity.
    if (userName == null || userName.isBlank()) {
      return false;
    }
    return userAcl.isAdministrator(userAcl.getUserIdentity(userName));
  }

  /**
   * Saves the settings of the application as one transaction.
   *
   * @see #saveSettingsInTransaction(String, String, boolean, String)
   */
  @ContainerTransactional(atomic = true)
  public void saveSettings(String applicationId,
                           String centerUser,
                           boolean hasHeaderTitle,
                           String userName) throws IllegalAccessException {
    // The annotation makes both settings commit together or not at all.
    saveSettingsInTransaction(applicationId, centerUser, hasHeaderTitle, userName);
  }

  /**
   * Saves the settings of the application; a null center user keeps the saved one. A disabled identity is kept
   * as center user only when it is already the saved one.
   *
   * @throws IllegalAccessException when the user is not an administrator
   * @throws IllegalArgumentException when the application id or the center user is not valid, before anything is
   *           saved
   */
  public void saveSettingsInTransaction(String applicationId,
                                        String centerUser,
                                        boolean hasHeaderTitle,
                                        String userName) throws IllegalAccessException {
    // The rights are checked first, so a caller who may not edit learns nothing about the ids.
    if (!canEdit(userName)) {
      throw new IllegalAccessException("organizationalChart.notAllowed");
    }
    // The id goes into the scope name, for example "42" gives "organizationalChart42".
    if (applicationId == null || !ID_PATTERN.matcher(applicationId).matches()) {
      throw new IllegalArgumentException("organizationalChart.invalidApplication");
    }
    Scope scope = Scope.APPLICATION.id(SCOPE_PREFIX + applicationId);
    // Validated before any write, so an invalid center user leaves both settings as they were.
    if (centerUser != null && !isValidCenterUser(scope, centerUser)) {
      throw new IllegalArgumentException("organizationalChart.invalidCenterUser");
    }
    if (centerUser != null) {
      settingService.set(Context.GLOBAL, scope, CENTER_USER, SettingValue.create(centerUser));
    }
    // The flag is always written, as the text "true" or "false".
    settingService.set(Context.GLOBAL, scope, HAS_HEADER_TITLE, SettingValue.create(String.valueOf(hasHeaderTitle)));
  }

  private boolean isValidCenterUser(Scope scope, String centerUser) {
    // The marker is accepted without any identity lookup.
    if (CONNECTED_USER.equals(centerUser)) {
      return true;
    }
    // Only digits reach the identity lookup.
    if (!ID_PATTERN.matcher(centerUser).matches()) {
      return false;
    }
    Identity identity = identityManager.getIdentity(centerUser);
    // Only organization identities that are not deleted can be the center.
    if (identity == null || identity.isDeleted() || !OrganizationIdentityProvider.NAME.equals(identity.getProviderId())) {
      return false;
    }
    if (identity.isEnable()) {
      return true;
    }
    // A disabled identity passes only when it is already the saved center, so saving again keeps
    // it.
    SettingValue<?> saved = settingService.get(Context.GLOBAL, scope, CENTER_USER);
    return saved != null && centerUser.equals(saved.getValue());
  }

}
