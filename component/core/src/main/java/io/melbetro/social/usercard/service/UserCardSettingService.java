package io.melbetro.social.usercard.service;

import io.melbetro.common.ContainerTransactional;
import io.melbetro.social.usercard.model.UserCardSettings;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.portal.config.UserACL;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;

/**
 * The profile properties that the users' cards display, changed by an administrator only. The card's fields
 * display text properties, its phone a property of type call and its e-mail one of type email; none of them a
 * multi-valued property or one with sub-fields. A property that can't be displayed anymore is kept where it is
 * stored, or where it is the default, but can't be set elsewhere.
 */
@Service
public class UserCardSettingService {

  /**
   * Every setting is global, under this one scope.
   */
  private static final Scope  USER_CARD_SCOPE = Scope.GLOBAL.id("UserCardSettings");

  private static final String FIRST_FIELD     = "UserCardFirstFieldSetting";

  private static final String SECOND_FIELD    = "UserCardSecondFieldSetting";

  private static final String THIRD_FIELD     = "UserCardThirdFieldSetting";

  private static final String PHONE_PROPERTY  = "UserDisplayedPhonePropertySetting";

  private static final String EMAIL_PROPERTY  = "UserDisplayedEmailPropertySetting";

  /**
   * The message of every refused settings object or property.
   */
  private static final String INVALID         = "userCard.invalidProperty";

  /** The properties displayed while none is stored. */
  private static final Map<String, String> DEFAULTS = Map.of(FIRST_FIELD, "position",
                                                             SECOND_FIELD, "team",
                                                             THIRD_FIELD, "city");

  /** The type of the properties that each setting displays. */
  private static final Map<String, String> TYPES    = Map.of(FIRST_FIELD, "text",
                                                             SECOND_FIELD, "text",
                                                             THIRD_FIELD, "text",
                                                             PHONE_PROPERTY, "call",
                                                             EMAIL_PROPERTY, "email");

  @Autowired
  private SettingService         settingService;

  @Autowired
  private ProfilePropertyService profilePropertyService;

  @Autowired
  private UserACL                userAcl;

  /**
   * @return the properties that the cards display
   */
  public UserCardSettings getSettings() {
    return new UserCardSettings(getProperty(FIRST_FIELD),
                                getProperty(SECOND_FIELD),
                                getProperty(THIRD_FIELD),
                                getProperty(PHONE_PROPERTY),
                                getProperty(EMAIL_PROPERTY));
  }

  /**
   * Saves the settings as one transaction.
   *
   * @see #saveSettingsInTransaction(UserCardSettings, String)
   */
  @ContainerTransactional(atomic = true)
  public void saveSettings(UserCardSettings settings, String userName) throws IllegalAccessException {
    // Called this way, every remove and set of saveSettingsInTransaction shares one transaction.
    saveSettingsInTransaction(settings, userName);
  }

  /**
   * Saves the settings; a null phone or e-mail property displays none.
   *
   * @throws IllegalAccessException when the user is not an administrator
   * @throws IllegalArgumentException when a property can't be displayed where it is set, before anything is saved
   */
  public void saveSettingsInTransaction(UserCardSettings settings, String userName) throws IllegalAccessException {
    // A null user name is refused without being looked up.
    if (userName == null || !userAcl.isAdministrator(userAcl.getUserIdentity(userName))) {
      throw new IllegalAccessException("userCard.notAllowed");
    }
    if (settings == null) {
      throw new IllegalArgumentException(INVALID);
    }
    // The insertion order makes the checks and the saves run field by field in a fixed order.
    Map<String, String> properties = new LinkedHashMap<>();
    properties.put(FIRST_FIELD, settings.firstField());
    properties.put(SECOND_FIELD, settings.secondField());
    properties.put(THIRD_FIELD, settings.thirdField());
    properties.put(PHONE_PROPERTY, settings.phoneProperty());
    properties.put(EMAIL_PROPERTY, settings.emailProperty());
    properties.forEach((key, property) -> {
      // Null is refused for the three fields, which have defaults, and accepted for the phone and
      // e-mail, where it means none. A set property must be displayable for its setting.
      if (property == null ? DEFAULTS.containsKey(key) : !isDisplayable(key, property)) {
        throw new IllegalArgumentException(INVALID);
      }
    });
    // Saving starts only once every property has passed, so one refusal saves nothing.
    properties.forEach((key, property) -> {
      if (property == null) {
        // Only the phone and e-mail reach this, since a null field is refused above.
        settingService.remove(Context.GLOBAL, USER_CARD_SCOPE, key);
      } else {
        settingService.set(Context.GLOBAL, USER_CARD_SCOPE, key, SettingValue.create(property));
      }
    });
  }

  private boolean isDisplayable(String key, String property) {
    // The current value, stored or default, stays accepted even when its profile property no
    // longer qualifies. For example, "position" is accepted unchanged for the first field.
    if (property.equals(getProperty(key))) {
      return true;
    }
    ProfilePropertySetting setting = profilePropertyService.getProfileSettingByName(property);
    // TYPES has every key, so the get never returns null.
    return setting != null && TYPES.get(key).equals(setting.getPropertyType()) && !setting.isMultiValued()
        && !setting.isHasChildProperties();
  }

  private String getProperty(String key) {
    SettingValue<?> stored = settingService.get(Context.GLOBAL, USER_CARD_SCOPE, key);
    // Values are written as strings by saveSettingsInTransaction. The phone and e-mail have no
    // default, so null when not stored.
    return stored == null ? DEFAULTS.get(key) : (String) stored.getValue();
  }

}
