package org.welvelix.social.metadata.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A metadata, such as a tag or the translations of a field: a name of a metadata type, seen by an audience (an
 * identity id, 0 for everyone). Its items attach it to objects.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Metadata {

  private String typeName;

  private String name;

  /**
   * 0 for everyone. Another audience makes another metadata of the same name.
   */
  private long   audienceId;

}
