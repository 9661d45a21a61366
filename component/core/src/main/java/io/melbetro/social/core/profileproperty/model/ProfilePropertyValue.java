package io.melbetro.social.core.profileproperty.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * What a form sends for a profile property: a value for a single-valued property, values for a multi-valued one.
 */
@Data
@AllArgsConstructor
public class ProfilePropertyValue {

  private String       propertyName;

  /**
   * Set for a single-valued property only; sending the other field is refused as an invalid value.
   */
  private String       value;

  private List<String> values;

}
