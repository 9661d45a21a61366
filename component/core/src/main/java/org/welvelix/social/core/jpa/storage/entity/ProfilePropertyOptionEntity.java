/*
 * Maps an option of a profile property setting to SOC_PROFILE_PROPERTY_OPTION;
 * ProfilePropertyOptionDAO finds a setting's options through the setting's id.
 */
package org.welvelix.social.core.jpa.storage.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored option of a profile property setting that is a dropdown list.
 */
@Entity(name = "SocProfilePropertyOptionEntity")
@Table(name = "SOC_PROFILE_PROPERTY_OPTION")
@Getter
@Setter
public class ProfilePropertyOptionEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ID")
  private Long                         id;

  @Column(name = "OPTION_VALUE", nullable = false)
  private String                       value;

  /**
   * The owning side of the setting's propertyOptions. It loads lazily, so reading it outside an
   * open persistence context can fail; the options query uses only its id.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "PROPERTY_SETTING_ID", nullable = false)
  private ProfilePropertySettingEntity propertySetting;

}
