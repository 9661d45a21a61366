package org.welvelix.social.core.profileproperty.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * An option of a profile property setting that is a dropdown list.
 */
@Data
@AllArgsConstructor
public class ProfilePropertyOption {

  private Long   id;

  private String value;

  private Long   propertySettingId;

}
