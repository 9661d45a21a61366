/*
 * Reads, creates and deletes metadata items through two DAOs: one for the metadata themselves, one
 * for the items that attach them to objects. Each read turns an item entity into a model item
 * through toItem, which copies its metadata's type, name and audience and takes an unmodifiable
 * copy of its properties. Creating an item first looks the metadata up by type, name and audience
 * and stores a new one only when that finds none, so items with the same triple share one stored
 * metadata.
 */
package org.welvelix.social.metadata;

import java.util.List;
import java.util.Map;

import org.welvelix.social.core.jpa.storage.dao.MetadataDAO;
import org.welvelix.social.core.jpa.storage.dao.MetadataItemDAO;
import org.welvelix.social.core.jpa.storage.entity.MetadataEntity;
import org.welvelix.social.core.jpa.storage.entity.MetadataItemEntity;
import org.welvelix.social.metadata.model.Metadata;
import org.welvelix.social.metadata.model.MetadataItem;
import org.welvelix.social.metadata.model.MetadataObject;

/**
 * The metadata and their items in the database, through JPA.
 */
public class MetadataServiceImpl implements MetadataService {

  private final MetadataDAO     metadataDAO;

  private final MetadataItemDAO metadataItemDAO;

  public MetadataServiceImpl(MetadataDAO metadataDAO, MetadataItemDAO metadataItemDAO) {
    this.metadataDAO = metadataDAO;
    this.metadataItemDAO = metadataItemDAO;
  }

  @Override
  public List<MetadataItem> getMetadataItemsByMetadataTypeAndObject(String metadataTypeName, MetadataObject object) {
    return metadataItemDAO.getMetadataItemsByMetadataTypeAndObject(metadataTypeName, object.getType(), object.getId())
                          .stream()
                          .map(MetadataServiceImpl::toItem)
                          .toList();
  }

  @Override
  public List<MetadataItem> getMetadataItemsByObject(MetadataObject object) {
    return metadataItemDAO.getMetadataItemsByObject(object.getType(), object.getId())
                          .stream()
                          .map(MetadataServiceImpl::toItem)
                          .toList();
  }

  @Override
  public MetadataItem createMetadataItem(MetadataObject object, Metadata metadata, Map<String, String> properties,
                                         long creatorId) {
    MetadataEntity metadataEntity = metadataDAO.findMetadata(metadata.getTypeName(),
                                                             metadata.getName(),
                                                             metadata.getAudienceId());
    if (metadataEntity == null) {
      metadataEntity = new MetadataEntity();
      metadataEntity.setType(metadata.getTypeName());
      metadataEntity.setName(metadata.getName());
      metadataEntity.setAudienceId(metadata.getAudienceId());
      // The entity that create returns replaces the new one, so the item below links to the
      // persisted metadata.
      metadataEntity = metadataDAO.create(metadataEntity);
    }
    MetadataItemEntity item = new MetadataItemEntity();
    item.setMetadata(metadataEntity);
    item.setObjectType(object.getType());
    item.setObjectId(object.getId());
    item.setCreatorId(creatorId);
    // The given properties are added into the entity's own map rather than replacing it; a null
    // map throws here, before anything about the item is stored.
    item.getProperties().putAll(properties);
    return toItem(metadataItemDAO.create(item));
  }

  @Override
  public void deleteMetadataItem(long itemId) {
    // An id with no stored item is ignored, so deleting the same id twice does nothing the second
    // time.
    MetadataItemEntity item = metadataItemDAO.find(itemId);
    if (item != null) {
      metadataItemDAO.delete(item);
    }
  }

  @Override
  public void deleteMetadataItemsByMetadataTypeAndObject(String metadataTypeName, MetadataObject object) {
    // The matching items are deleted one by one through the DAO; when none matches, nothing
    // happens.
    metadataItemDAO.getMetadataItemsByMetadataTypeAndObject(metadataTypeName, object.getType(), object.getId())
                   .forEach(metadataItemDAO::delete);
  }

  private static MetadataItem toItem(MetadataItemEntity entity) {
    MetadataEntity metadataEntity = entity.getMetadata();
    MetadataItem item = new MetadataItem();
    item.setId(entity.getId());
    item.setMetadata(new Metadata(metadataEntity.getType(), metadataEntity.getName(), metadataEntity.getAudienceId()));
    // Map.copyOf gives an unmodifiable copy, so changing the model's properties cannot reach the
    // entity, and it throws when a stored key or value is null.
    item.setProperties(Map.copyOf(entity.getProperties()));
    return item;
  }

}
