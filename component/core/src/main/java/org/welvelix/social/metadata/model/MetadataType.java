package org.welvelix.social.metadata.model;

import lombok.Value;

/**
 * A type of metadata, known by its name.
 */
@Value
public class MetadataType {

  String name;

}
