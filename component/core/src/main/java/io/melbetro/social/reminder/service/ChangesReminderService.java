package io.melbetro.social.reminder.service;

import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;

/**
 * Keeps which announcements of changes each user has acknowledged: a flag per announcement name, in the user's
 * own settings.
 */
@Service
public class ChangesReminderService {

  private static final Scope   SCOPE        = Scope.APPLICATION.id("changesReminder");

  /** Words, digits, dots, dashes and underscores, up to 100 characters. */
  private static final Pattern NAME_PATTERN = Pattern.compile("[\\w.-]{1,100}");

  @Autowired
  private SettingService       settingService;

  public void acknowledge(String username, String name) {
    // The name is checked before anything is written; the flag is stored as a boolean, not as
    // text.
    settingService.set(userContext(username), SCOPE, checkName(name), SettingValue.create(true));
  }

  /**
   * @return whether the user has acknowledged the announcement; a flag stored as text counts when it is "true"
   */
  public boolean isAcknowledged(String username, String name) {
    SettingValue<?> value = settingService.get(userContext(username), SCOPE, checkName(name));
    // parseBoolean ignores case, so a stored "TRUE" counts; any other value, or none, counts as
    // not acknowledged.
    return value != null && Boolean.parseBoolean(String.valueOf(value.getValue()));
  }

  private static Context userContext(String username) {
    // Blank users are refused, so flags are never kept in a context with a blank id.
    if (!StringUtils.hasText(username)) {
      throw new IllegalArgumentException("changesReminder.invalidUser");
    }
    return Context.USER.id(username);
  }

  private static String checkName(String name) {
    if (name == null || !NAME_PATTERN.matcher(name).matches()) {
      throw new IllegalArgumentException("changesReminder.invalidName");
    }
    return name;
  }

}
