package org.welvelix.social.metadata;

import java.util.List;
import java.util.Map;

import org.welvelix.social.metadata.model.Metadata;
import org.welvelix.social.metadata.model.MetadataItem;
import org.welvelix.social.metadata.model.MetadataObject;

/**
 * Keeps the metadata and the items that attach them to objects.
 */
public interface MetadataService {

  /**
   * @return the items attached to the object by a metadata of the type, in the order created
   */
  List<MetadataItem> getMetadataItemsByMetadataTypeAndObject(String metadataTypeName, MetadataObject object);

  /**
   * @return the items attached to the object, whatever the type of their metadata, in the order created
   */
  List<MetadataItem> getMetadataItemsByObject(MetadataObject object);

  /**
   * Attaches to the object the metadata of the type, name and audience of the given one, created when it is not
   * stored yet.
   *
   * @return the created item
   */
  MetadataItem createMetadataItem(MetadataObject object, Metadata metadata, Map<String, String> properties,
                                  long creatorId);

  /**
   * Deletes the item of this id. An unknown id deletes nothing and does not fail.
   */
  void deleteMetadataItem(long itemId);

  /**
   * Deletes the items attached to the object by a metadata of the type.
   */
  void deleteMetadataItemsByMetadataTypeAndObject(String metadataTypeName, MetadataObject object);

}
