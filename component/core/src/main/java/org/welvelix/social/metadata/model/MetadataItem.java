package org.welvelix.social.metadata.model;

import java.util.Map;

import lombok.Data;

/**
 * A metadata attached to an object, with properties of its own.
 */
@Data
public class MetadataItem {

  private long                id;

  private Metadata            metadata;

  private Map<String, String> properties;

  /**
   * @return the type name of the metadata, null when there is no metadata
   */
  public String getMetadataTypeName() {
    // Null-safe for items built without a metadata.
    return metadata == null ? null : metadata.getTypeName();
  }

}
