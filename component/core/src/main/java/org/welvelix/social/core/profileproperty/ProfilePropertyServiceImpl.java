package org.welvelix.social.core.profileproperty;

import static io.melbetro.social.core.profileproperty.constant.ProfileFormKind.ACCOUNT;
import static io.melbetro.social.core.profileproperty.constant.ProfileFormKind.REGISTRATION;

import io.melbetro.common.ContainerTransactional;
import io.melbetro.social.core.profileproperty.constant.ProfileFormKind;
import io.melbetro.social.translation.service.TranslationService;

import jakarta.persistence.PersistenceException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.hibernate.exception.ConstraintViolationException;

import org.welvelix.commons.ObjectAlreadyExistsException;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.container.xml.InitParams;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.profileproperty.storage.ProfileSettingStorage;

/**
 * The profile property settings of the {@link ProfileSettingStorage}, with their listing rules: a setting is
 * listed on a form only when it is editable, is neither a sub-field nor a parent of one, has a name of at most
 * 200 characters that the profile doesn't reserve, and, when it is group-synchronized, a name that a group may
 * take; a setting of type user is never listed on the registration form. The properties that an identity hides
 * are a global setting, under the identity's id, of their setting ids separated by commas.
 */
public class ProfilePropertyServiceImpl implements ProfilePropertyService {

  /** The properties that the identities hide, under the identity's id. */
  private static final Scope        HIDDEN_PROPERTIES_SCOPE = Scope.APPLICATION.id("HiddenProfileProperties");

  private static final String       USER_TYPE               = "user";

  /** The properties that the profile itself handles, in lower case. */
  private static final Set<String>  RESERVED_NAMES          = Set.of("avatar", "banner", "email", "experiences",
                                                                     "external", "firstname", "fullname", "lastname",
                                                                     "skills", "url", "username");

  private static final int          MAX_NAME_LENGTH         = 200;

  /**
   * A group id {@code /profile/<name>/<value>} holds at most 200 bytes, and its value one at least.
   */
  private static final int          MAX_GROUP_NAME_BYTES    = 189;

  private static final Pattern      SPACES                  = Pattern.compile("\\p{Z}");

  private static final Pattern      CONTROLS                = Pattern.compile("\\p{Cc}");

  private final ProfileSettingStorage profileSettingStorage;

  private final SettingService      settingService;

  /**
   * The container hands in its configuration and its indexing, listener and translation services, which none of
   * the members here needs.
   */
  public ProfilePropertyServiceImpl(InitParams params, // NOSONAR the container's constructor
                                    ProfileSettingStorage profileSettingStorage,
                                    SettingService settingService,
                                    IndexingService indexingService,
                                    ListenerService listenerService,
                                    TranslationService translationService) {
    this.profileSettingStorage = profileSettingStorage;
    this.settingService = settingService;
  }

  @Override
  public List<ProfilePropertySetting> getPropertySettings() {
    return profileSettingStorage.getPropertySettings();
  }

  @Override
  public ProfilePropertySetting getProfileSettingById(Long id) {
    return profileSettingStorage.getProfileSettingById(id);
  }

  @Override
  public ProfilePropertySetting getProfileSettingByName(String name) {
    return profileSettingStorage.findProfileSettingByName(name);
  }

  @Override
  @ContainerTransactional
  public ProfilePropertySetting createPropertySetting(ProfilePropertySetting setting) throws ObjectAlreadyExistsException {
    if (profileSettingStorage.findProfileSettingByName(setting.getPropertyName()) != null) {
      throw new ObjectAlreadyExistsException(setting.getPropertyName());
    }
    setting.setHasChildProperties(false);
    return save(setting, true);
  }

  @Override
  @ContainerTransactional
  public void updatePropertySetting(ProfilePropertySetting setting) throws ObjectAlreadyExistsException {
    ProfilePropertySetting stored = profileSettingStorage.getProfileSettingById(setting.getId());
    if (stored == null) {
      throw new IllegalArgumentException("No profile property setting " + setting.getId());
    }
    if (USER_TYPE.equals(setting.getPropertyType()) && !USER_TYPE.equals(stored.getPropertyType())) {
      throw new IllegalArgumentException("The type of the profile property setting " + setting.getId()
          + " can't become " + USER_TYPE);
    }
    ProfilePropertySetting named = profileSettingStorage.findProfileSettingByName(setting.getPropertyName());
    if (named != null && !named.getId().equals(setting.getId())) {
      throw new ObjectAlreadyExistsException(setting.getPropertyName());
    }
    setting.setHasChildProperties(stored.isHasChildProperties());
    save(setting, false);
  }

  @Override
  @ContainerTransactional
  public void deleteProfilePropertySetting(Long id) {
    profileSettingStorage.deleteProfilePropertySetting(id);
  }

  @Override
  public List<Long> getHiddenProfilePropertyIds(long identityId) {
    SettingValue<?> hidden = settingService.get(Context.GLOBAL, HIDDEN_PROPERTIES_SCOPE, String.valueOf(identityId));
    if (hidden == null) {
      return List.of();
    }
    return Arrays.stream(String.valueOf(hidden.getValue()).split(",")).map(Long::valueOf).toList();
  }

  /**
   * @return true when the listing rules allow the setting on the form, whatever its flags
   */
  public static boolean isListable(ProfilePropertySetting setting, ProfileFormKind formKind) {
    String name = setting.getPropertyName();
    return setting.isEditable() && setting.getParentId() == null && !setting.isHasChildProperties()
        && name.length() <= MAX_NAME_LENGTH && !RESERVED_NAMES.contains(name.toLowerCase(Locale.ROOT))
        && (!setting.isGroupSynchronized() || isGroupName(name))
        && (formKind != REGISTRATION || !USER_TYPE.equals(setting.getPropertyType()));
  }

  /**
   * Stores the setting with the flags that the listing rules allow, then clears those of its parent, in the
   * transaction of the caller.
   */
  private ProfilePropertySetting save(ProfilePropertySetting setting, boolean isNew) throws ObjectAlreadyExistsException {
    setting.setListedOnAccountForm(setting.isListedOnAccountForm() && isListable(setting, ACCOUNT));
    setting.setListedOnRegistration(setting.isListedOnRegistration() && isListable(setting, REGISTRATION));
    ProfilePropertySetting saved;
    try {
      saved = profileSettingStorage.saveProfilePropertySetting(setting, isNew);
    } catch (PersistenceException e) {
      // The name is unique in the store, whatever a cache of its absence says
      for (Throwable cause = e; cause != null; cause = cause.getCause()) {
        if (cause instanceof ConstraintViolationException) {
          throw new ObjectAlreadyExistsException(setting.getPropertyName());
        }
      }
      throw e;
    }
    if (setting.getParentId() != null) {
      profileSettingStorage.clearListingFlags(setting.getParentId());
    }
    return saved;
  }

  /**
   * @return true when the name, without its spaces, is of 1 to 189 bytes and holds no control character
   */
  private static boolean isGroupName(String name) {
    String groupName = SPACES.matcher(name).replaceAll("");
    int bytes = groupName.getBytes(StandardCharsets.UTF_8).length;
    return bytes > 0 && bytes <= MAX_GROUP_NAME_BYTES && !CONTROLS.matcher(groupName).find();
  }

}
