package org.welvelix.social.core.profileproperty;

import java.util.List;

import org.welvelix.commons.ObjectAlreadyExistsException;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;

/**
 * The settings of the properties of the users' profiles, and the properties that each identity hides.
 */
public interface ProfilePropertyService {

  /**
   * @return the settings by their order
   */
  List<ProfilePropertySetting> getPropertySettings();

  /**
   * @return the setting of this id, null when there is none
   */
  ProfilePropertySetting getProfileSettingById(Long id);

  /**
   * @return the setting of the name, null when there is none
   */
  ProfilePropertySetting getProfileSettingByName(String name);

  /**
   * Creates the setting; its listing flags are cleared where the listing rules forbid them, and those of its
   * parent, which is listed no more.
   *
   * @return the setting created
   * @throws ObjectAlreadyExistsException when a setting has its name
   */
  ProfilePropertySetting createPropertySetting(ProfilePropertySetting setting) throws ObjectAlreadyExistsException;

  /**
   * Updates the stored setting of the id, as its creation does.
   *
   * @throws ObjectAlreadyExistsException when another setting has its name
   * @throws IllegalArgumentException when there is no such setting, or when its type would become user
   */
  void updatePropertySetting(ProfilePropertySetting setting) throws ObjectAlreadyExistsException;

  void deleteProfilePropertySetting(Long id);

  /**
   * @return the ids of the settings whose values the identity hides
   */
  List<Long> getHiddenProfilePropertyIds(long identityId);

}
