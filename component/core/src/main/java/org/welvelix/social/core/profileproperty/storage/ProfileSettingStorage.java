package org.welvelix.social.core.profileproperty.storage;

import io.melbetro.social.core.profileproperty.constant.ProfileFormKind;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.welvelix.social.core.jpa.storage.dao.jpa.ProfilePropertyOptionDAO;
import org.welvelix.social.core.jpa.storage.dao.jpa.ProfilePropertySettingDAO;
import org.welvelix.social.core.jpa.storage.entity.ProfilePropertyOptionEntity;
import org.welvelix.social.core.jpa.storage.entity.ProfilePropertySettingEntity;
import org.welvelix.social.core.profileproperty.model.ProfilePropertyOption;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;

/**
 * The stored profile property settings and their options, read from the store at each call. A write joins the
 * transaction under way.
 */
public class ProfileSettingStorage {

  protected final ProfilePropertySettingDAO settingDAO;

  private final ProfilePropertyOptionDAO    optionDAO;

  public ProfileSettingStorage(ProfilePropertySettingDAO settingDAO, ProfilePropertyOptionDAO optionDAO) {
    this.settingDAO = settingDAO;
    this.optionDAO = optionDAO;
  }

  /**
   * @return the settings by their order
   */
  public List<ProfilePropertySetting> getPropertySettings() {
    return settingDAO.findOrderedSettings().stream().map(this::toModel).toList();
  }

  /**
   * @return the settings, by their order, whose flag names the form, as the store holds them now
   */
  public List<ProfilePropertySetting> getListedSettings(ProfileFormKind formKind) {
    return settingDAO.findOrderedSettings().stream().map(this::toModel).filter(formKind::isFlagged).toList();
  }

  /**
   * @return the group-synchronized settings, by their order, as the store holds them now
   */
  public List<ProfilePropertySetting> getGroupSynchronizedSettings() {
    return settingDAO.findOrderedSettings()
                     .stream()
                     .map(this::toModel)
                     .filter(ProfilePropertySetting::isGroupSynchronized)
                     .toList();
  }

  /**
   * @return the setting of this id, null when there is none
   */
  public ProfilePropertySetting getProfileSettingById(Long id) {
    ProfilePropertySettingEntity entity = settingDAO.find(id);
    return entity == null ? null : toModel(entity);
  }

  /**
   * @return the setting of the name, null when there is none
   */
  public ProfilePropertySetting findProfileSettingByName(String name) {
    ProfilePropertySettingEntity entity = settingDAO.findProfileSettingByName(name);
    return entity == null ? null : toModel(entity);
  }

  /**
   * Stores the setting, with its options (those it no longer lists deleted), and the time of this change.
   *
   * @param isNew true to create the setting, false to update the stored one of its id
   * @return the setting stored
   */
  public ProfilePropertySetting saveProfilePropertySetting(ProfilePropertySetting setting, boolean isNew) {
    ProfilePropertySettingEntity entity = isNew ? new ProfilePropertySettingEntity() : settingDAO.find(setting.getId());
    entity.setPropertyName(setting.getPropertyName());
    entity.setPropertyType(setting.getPropertyType());
    entity.setVisible(setting.isVisible());
    entity.setEditable(setting.isEditable());
    entity.setActive(setting.isActive());
    entity.setRequired(setting.isRequired());
    entity.setMultiValued(setting.isMultiValued());
    entity.setHiddenable(setting.isHiddenbale());
    entity.setIndexInAnalytics(setting.isIndexInAnalytics());
    entity.setGroupSynchronized(setting.isGroupSynchronized());
    entity.setDropdownList(setting.isDropdownList());
    entity.setListedOnAccountForm(setting.isListedOnAccountForm());
    entity.setListedOnRegistration(setting.isListedOnRegistration());
    entity.setParentId(setting.getParentId());
    entity.setOrder(setting.getOrder());
    entity.setUpdatedDate(new Date());
    entity = isNew ? settingDAO.create(entity) : settingDAO.update(entity);
    if (!isNew) {
      List<Long> kept = setting.getPropertyOptions().stream().map(ProfilePropertyOption::getId).toList();
      optionDAO.findOptions(entity.getId()).stream().filter(o -> !kept.contains(o.getId())).forEach(optionDAO::delete);
    }
    List<ProfilePropertyOptionEntity> options = new ArrayList<>();
    for (ProfilePropertyOption option : setting.getPropertyOptions()) {
      ProfilePropertyOptionEntity optionEntity = new ProfilePropertyOptionEntity();
      optionEntity.setId(option.getId());
      optionEntity.setValue(option.getValue());
      optionEntity.setPropertySetting(entity);
      options.add(option.getId() == null ? optionDAO.create(optionEntity) : optionDAO.update(optionEntity));
    }
    // The entity stays in the request's EntityManager, whose later reads of it give this list
    entity.setPropertyOptions(options);
    return toModel(entity, options);
  }

  /**
   * Deletes the setting of this id, with its options; nothing when there is none.
   */
  public void deleteProfilePropertySetting(Long id) {
    ProfilePropertySettingEntity entity = settingDAO.find(id);
    if (entity != null) {
      settingDAO.delete(entity);
    }
  }

  /**
   * Clears both listing flags of the stored setting, and nothing else of it, in the transaction under way.
   *
   * @return true when a flag was set
   */
  public boolean clearListingFlags(Long id) {
    return settingDAO.clearListingFlags(id);
  }

  private ProfilePropertySetting toModel(ProfilePropertySettingEntity entity) {
    return toModel(entity, entity.getPropertyOptions());
  }

  private ProfilePropertySetting toModel(ProfilePropertySettingEntity entity, List<ProfilePropertyOptionEntity> options) {
    ProfilePropertySetting setting = new ProfilePropertySetting();
    setting.setId(entity.getId());
    setting.setPropertyName(entity.getPropertyName());
    setting.setPropertyType(entity.getPropertyType());
    setting.setVisible(entity.isVisible());
    setting.setEditable(entity.isEditable());
    setting.setActive(entity.isActive());
    setting.setRequired(entity.isRequired());
    setting.setMultiValued(entity.isMultiValued());
    setting.setHiddenbale(entity.isHiddenable());
    setting.setIndexInAnalytics(entity.isIndexInAnalytics());
    setting.setGroupSynchronized(entity.isGroupSynchronized());
    setting.setDropdownList(entity.isDropdownList());
    setting.setListedOnAccountForm(entity.isListedOnAccountForm());
    setting.setListedOnRegistration(entity.isListedOnRegistration());
    setting.setParentId(entity.getParentId());
    setting.setOrder(entity.getOrder() == null ? 0 : entity.getOrder());
    setting.setUpdated(entity.getUpdatedDate() == null ? null : entity.getUpdatedDate().getTime());
    setting.setHasChildProperties(settingDAO.hasChildProperties(entity.getId()));
    setting.setPropertyOptions(options.stream()
                                      .map(option -> new ProfilePropertyOption(option.getId(),
                                                                               option.getValue(),
                                                                               entity.getId()))
                                      .toList());
    return setting;
  }

}
