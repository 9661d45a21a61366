package org.welvelix.social.metadata.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * An object that metadata items are attached to: an object type, such as activity, and the object's id in it.
 */
@Data
@AllArgsConstructor
public class MetadataObject {

  private String type;

  /**
   * The same id under another type is another object.
   */
  private String id;

}
