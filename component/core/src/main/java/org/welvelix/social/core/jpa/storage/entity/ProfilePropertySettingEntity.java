/*
 * Maps a profile property setting to SOC_PROFILE_PROPERTY_SETTING, with required boolean flags, an
 * optional parent by id, an optional order, an update date and the options that point back to it.
 * ProfilePropertySettingDAO reads the settings in order, finds one by its unique name, tests for
 * children through parentId and clears the two listing flags with a bulk update.
 */
package org.welvelix.social.core.jpa.storage.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored profile property setting: a property of the users' profiles, its type, its place among the others and
 * the forms that list it. Its name is unique.
 */
@Entity(name = "SocProfileSettingEntity")
@Table(name = "SOC_PROFILE_PROPERTY_SETTING")
@Getter
@Setter
public class ProfilePropertySettingEntity implements Serializable {

  private static final long                serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ID")
  private Long                             id;

  /**
   * Unique, so a lookup by name matches at most one row.
   */
  @Column(name = "PROPERTY_NAME", nullable = false, unique = true)
  private String                           propertyName;

  @Column(name = "PROPERTY_TYPE")
  private String                           propertyType;

  @Column(name = "IS_VISIBLE", nullable = false)
  private boolean                          isVisible;

  @Column(name = "IS_EDITABLE", nullable = false)
  private boolean                          isEditable;

  @Column(name = "IS_ACTIVE", nullable = false)
  private boolean                          isActive;

  @Column(name = "IS_REQUIRED", nullable = false)
  private boolean                          isRequired;

  @Column(name = "IS_MULTI_VALUED", nullable = false)
  private boolean                          isMultiValued;

  @Column(name = "IS_HIDDENABLE", nullable = false)
  private boolean                          isHiddenable;

  @Column(name = "INDEX_IN_ANALYTICS", nullable = false)
  private boolean                          indexInAnalytics;

  @Column(name = "IS_GROUP_SYNCHRONIZED", nullable = false)
  private boolean                          isGroupSynchronized;

  @Column(name = "IS_DROPDOWN_LIST", nullable = false)
  private boolean                          isDropdownList;

  /**
   * Cleared together with listedOnRegistration by ProfilePropertySettingDAO.clearListingFlags,
   * which writes the row directly and then refreshes the managed entity.
   */
  @Column(name = "LISTED_ON_ACCOUNT_FORM", nullable = false)
  private boolean                          listedOnAccountForm;

  @Column(name = "LISTED_ON_REGISTRATION", nullable = false)
  private boolean                          listedOnRegistration;

  /**
   * The id of another setting, not a mapped relation; a setting counts as a parent when any row
   * holds its id here.
   */
  @Column(name = "PARENT_ID")
  private Long                             parentId;

  /**
   * Nullable: settings without an order sort after all others, with ties broken by id.
   */
  @Column(name = "PROPERTY_ORDER")
  private Long                             order;

  @Temporal(TemporalType.TIMESTAMP)
  @Column(name = "UPDATED_DATE")
  private Date                             updatedDate;

  /**
   * Removing a setting through the entity manager also removes its options, which deleteAll relies
   * on; the options hold the link column.
   */
  @OneToMany(mappedBy = "propertySetting", cascade = CascadeType.REMOVE)
  private List<ProfilePropertyOptionEntity> propertyOptions = new ArrayList<>();

}
