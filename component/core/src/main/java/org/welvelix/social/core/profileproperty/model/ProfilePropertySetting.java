package org.welvelix.social.core.profileproperty.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A property of the users' profiles: its type, its place among the others, what users may do with its values and
 * the forms that list it.
 */
@Data
public class ProfilePropertySetting {

  private Long                        id;

  private String                      propertyName;

  /** Such as text, email, call (a phone number) or user (an identity); null for a setting of no type. */
  private String                      propertyType;

  private boolean                     visible;

  private boolean                     editable;

  private boolean                     active;

  private boolean                     required;

  private boolean                     multiValued;

  /** Whether users may hide their value. */
  private boolean                     hiddenbale;

  private boolean                     indexInAnalytics;

  /** Whether each value makes its users members of a group of the value. */
  private boolean                     groupSynchronized;

  private boolean                     dropdownList;

  /** Whether other settings have this one as parent: read from the store, never saved. */
  private boolean                     hasChildProperties;

  private boolean                     listedOnAccountForm;

  private boolean                     listedOnRegistration;

  /** The setting of which this one is a sub-field; null for a top-level setting. */
  private Long                        parentId;

  private long                        order;

  private List<ProfilePropertyOption> propertyOptions = new ArrayList<>();

  /** The time of the last change, in milliseconds. */
  private Long                        updated;

}
