package io.melbetro.social.core.profileproperty.service;

import static io.melbetro.social.core.profileproperty.util.ProfilePropertyValueUtil.GROUP_ROOT;
import static io.melbetro.social.core.profileproperty.util.ProfilePropertyValueUtil.MAX_STORED_LENGTH;

import io.melbetro.social.core.identity.service.AccountKindService;
import io.melbetro.social.core.profileproperty.constant.ProfileFormKind;
import io.melbetro.social.core.profileproperty.exception.ProfileFormFieldException;
import io.melbetro.social.core.profileproperty.model.ProfilePropertyValue;
import io.melbetro.social.core.profileproperty.util.ProfilePropertyValueUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyServiceImpl;
import org.welvelix.social.core.profileproperty.model.ProfilePropertyOption;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.profileproperty.storage.ProfileSettingStorage;
import org.welvelix.social.core.storage.api.IdentityStorage;

/**
 * The profile properties that a form lists, the values that it sends checked against their settings, and their
 * save into a user's profile. A form lists, as the store holds them now, the settings flagged for it that are
 * active and that the listing rules of {@link ProfilePropertyServiceImpl} allow.
 */
@Service
public class ProfileFormFieldService {

  private static final String         NOT_ALLOWED        = "profile.formField.notAllowed";

  private static final String         INVALID_VALUE      = "profile.formField.invalidValue";

  private static final String         INVALID_OPTION     = "profile.formField.invalidOption";

  private static final String         INVALID_EMAIL      = "profile.formField.invalidEmail";

  private static final String         REQUIRED           = "profile.formField.required";

  private static final String         TOO_LONG           = "profile.formField.tooLong";

  private static final String         EMAIL_TYPE         = "email";

  /** The bound of a group id, {@code /profile/<propertyName>/<value>}, in UTF-8 bytes. */
  private static final int            MAX_GROUP_ID_BYTES = 200;

  private final ProfileSettingStorage profileSettingStorage;

  private final IdentityStorage       identityStorage;

  private final IdentityManager       identityManager;

  private final AccountKindService    accountKindService;

  // The bean of the service, not the one that the kernel publishes under the type's name
  public ProfileFormFieldService(ProfileSettingStorage profileSettingStorage,
                                 IdentityStorage identityStorage,
                                 IdentityManager identityManager,
                                 @Qualifier("accountKindService") AccountKindService accountKindService) {
    this.profileSettingStorage = profileSettingStorage;
    this.identityStorage = identityStorage;
    this.identityManager = identityManager;
    this.accountKindService = accountKindService;
  }

  /**
   * @return the settings that the form lists, by their order
   */
  public List<ProfilePropertySetting> getSettings(ProfileFormKind formKind) {
    return profileSettingStorage.getListedSettings(formKind)
                                .stream()
                                .filter(setting -> formKind.isFlagged(setting) && setting.isActive()
                                    && ProfilePropertyServiceImpl.isListable(setting, formKind))
                                .toList();
  }

  /**
   * Checks the values that the form sends, every name before any value.
   *
   * @param creation true when the form creates the profile: a required property that is not sent must then
   *          hold a stored value, and a blank value is ignored when there is no stored profile
   * @param storedProfile the profile as it is stored, null when there is none
   * @return the values to save, by property name: a text, or an ArrayList of maps that hold each value under
   *         "value"; "" or an empty list clears a property
   * @throws ProfileFormFieldException for the first value refused
   */
  public Map<String, Object> validate(List<ProfilePropertyValue> values,
                                      ProfileFormKind formKind,
                                      boolean creation,
                                      Profile storedProfile) {
    Map<String, ProfilePropertySetting> settings = new LinkedHashMap<>();
    getSettings(formKind).forEach(setting -> settings.put(setting.getPropertyName(), setting));
    List<ProfilePropertyValue> sent = values == null ? List.of() : values.stream().filter(Objects::nonNull).toList();
    for (ProfilePropertyValue value : sent) {
      if (!settings.containsKey(value.getPropertyName())) {
        throw new ProfileFormFieldException(NOT_ALLOWED, value.getPropertyName());
      }
    }
    Map<String, Object> profileValues = new LinkedHashMap<>();
    Set<String> sentNames = new HashSet<>();
    for (ProfilePropertyValue value : sent) {
      if (value.getValue() != null || value.getValues() != null) {
        sentNames.add(value.getPropertyName());
        Object profileValue = toProfileValue(settings.get(value.getPropertyName()), value, creation, storedProfile);
        if (profileValue != null) {
          profileValues.put(value.getPropertyName(), profileValue);
        }
      }
    }
    if (creation) {
      for (ProfilePropertySetting setting : settings.values()) {
        if (setting.isRequired() && !sentNames.contains(setting.getPropertyName())
            && storedValues(setting, storedProfile).isEmpty()) {
          throw new ProfileFormFieldException(REQUIRED, setting.getPropertyName());
        }
      }
    }
    return profileValues;
  }

  /**
   * @return the non-blank values that the profile stores for each of the settings, in their order; a setting
   *         without any is left out
   */
  public Map<String, List<String>> getStoredValues(List<ProfilePropertySetting> settings, Profile profile) {
    Map<String, List<String>> storedValues = new LinkedHashMap<>();
    for (ProfilePropertySetting setting : settings) {
      List<String> values = storedValues(setting, profile);
      if (!values.isEmpty()) {
        storedValues.put(setting.getPropertyName(), values);
      }
    }
    return storedValues;
  }

  /**
   * Writes the values into the user's profile at once, as a contact update, when the account kind lets the
   * modifier change each of them.
   *
   * @throws ProfileFormFieldException when one of them is refused, and nothing is written
   * @throws ObjectNotFoundException when the user has no identity or a deleted one
   */
  public void save(String userName, Map<String, Object> values, String modifier) throws ObjectNotFoundException {
    Profile profile = getProfile(userName);
    if (values.isEmpty()) {
      return;
    }
    for (String name : values.keySet()) {
      try {
        accountKindService.checkPropertyUpdate(profile, name, modifier);
      } catch (IllegalAccessException e) {
        ProfileFormFieldException refusal = new ProfileFormFieldException(NOT_ALLOWED, name);
        refusal.initCause(e);
        throw refusal;
      }
    }
    values.forEach(profile::setProperty);
    profile.setListUpdateTypes(List.of(Profile.UpdateType.CONTACT));
    identityManager.updateProfile(profile, modifier, false);
  }

  /**
   * @return the stored profile of the user, of an enabled or disabled account; no identity is created
   * @throws ObjectNotFoundException when the user has no identity or a deleted one
   */
  public Profile getProfile(String userName) throws ObjectNotFoundException {
    Identity identity = identityStorage.findIdentity(OrganizationIdentityProvider.NAME, userName);
    if (identity == null || identity.isDeleted()) {
      throw new ObjectNotFoundException("No profile of user " + userName);
    }
    if (identity.getProfile() == null) {
      identity.setProfile(identityStorage.loadProfile(new Profile(identity)));
    }
    return identity.getProfile();
  }

  /**
   * @return the value to save, null when a blank value is ignored
   */
  private Object toProfileValue(ProfilePropertySetting setting,
                                ProfilePropertyValue value,
                                boolean creation,
                                Profile storedProfile) {
    String name = setting.getPropertyName();
    boolean multiValued = setting.isMultiValued();
    if (multiValued ? value.getValue() != null : value.getValues() != null) {
      throw new ProfileFormFieldException(INVALID_VALUE, name);
    }
    List<String> sentValues = multiValued ? value.getValues() : List.of(value.getValue());
    List<String> kept = sentValues.stream().filter(sentValue -> sentValue != null && !sentValue.isBlank()).toList();
    if (kept.isEmpty()) {
      if (setting.isRequired()) {
        throw new ProfileFormFieldException(REQUIRED, name);
      }
      // A profile that is created has nothing to clear
      if (creation && storedProfile == null) {
        return null;
      }
      return multiValued ? new ArrayList<>() : "";
    }
    // A value already stored is kept on edition, even when it is no option of a dropdown
    List<String> legacyValues = creation ? List.of() : storedValues(setting, storedProfile);
    List<String> checked = new ArrayList<>();
    for (String keptValue : kept) {
      checked.add(checkValue(setting, keptValue, legacyValues.contains(keptValue)));
    }
    Object profileValue;
    if (multiValued) {
      profileValue = new ArrayList<>(checked.stream().map(checkedValue -> Map.of("value", checkedValue)).toList());
    } else if (ProfilePropertyValueUtil.fromStoredText(checked.get(0)) instanceof String) {
      profileValue = checked.get(0);
    } else {
      // It would be read back as a list
      throw new ProfileFormFieldException(INVALID_VALUE, name);
    }
    if (ProfilePropertyValueUtil.storedLength(profileValue) > MAX_STORED_LENGTH) {
      throw new ProfileFormFieldException(TOO_LONG, name);
    }
    if (!multiValued && EMAIL_TYPE.equals(setting.getPropertyType())
        && !(ProfilePropertyValueUtil.matchesUtilsEmail(checked.get(0))
            && ProfilePropertyValueUtil.matchesInputEmail(checked.get(0)))) {
      throw new ProfileFormFieldException(INVALID_EMAIL, name);
    }
    return profileValue;
  }

  /**
   * @return the value, a dropdown's as the id of its option
   */
  private String checkValue(ProfilePropertySetting setting, String value, boolean stored) {
    String name = setting.getPropertyName();
    if (value.indexOf('\u0000') >= 0) {
      throw new ProfileFormFieldException(INVALID_VALUE, name);
    }
    String checked = setting.isDropdownList() && !stored ? toOptionId(setting, value) : value;
    if (setting.isGroupSynchronized()) {
      String groupName = ProfilePropertyValueUtil.toGroupName(checked);
      if (groupName.isEmpty()) {
        throw new ProfileFormFieldException(INVALID_VALUE, name);
      }
      String groupId = GROUP_ROOT + "/" + ProfilePropertyValueUtil.toGroupName(name) + "/" + groupName;
      if (groupId.getBytes(StandardCharsets.UTF_8).length > MAX_GROUP_ID_BYTES) {
        throw new ProfileFormFieldException(TOO_LONG, name);
      }
    }
    return checked;
  }

  private String toOptionId(ProfilePropertySetting setting, String value) {
    try {
      Long optionId = Long.valueOf(value);
      for (ProfilePropertyOption option : setting.getPropertyOptions()) {
        if (optionId.equals(option.getId())) {
          return String.valueOf(optionId);
        }
      }
    } catch (NumberFormatException e) {
      // Not the id of an option
    }
    throw new ProfileFormFieldException(INVALID_OPTION, setting.getPropertyName());
  }

  private List<String> storedValues(ProfilePropertySetting setting, Profile profile) {
    return profile == null ? List.of()
                           : ProfilePropertyValueUtil.readValues(profile.getProperty(setting.getPropertyName()),
                                                                 setting.isMultiValued());
  }

}
