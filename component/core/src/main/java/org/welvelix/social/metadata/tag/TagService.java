package org.welvelix.social.metadata.tag;

import org.welvelix.social.metadata.model.MetadataType;

/**
 * The tags of the objects, kept as metadata of the type {@link #METADATA_TYPE}.
 */
public interface TagService {

  /**
   * Tags are the metadata items of this type name.
   */
  MetadataType METADATA_TYPE = new MetadataType("tags");

}
