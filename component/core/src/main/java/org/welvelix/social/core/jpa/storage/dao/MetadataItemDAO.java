package org.welvelix.social.core.jpa.storage.dao;

import java.util.List;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.jpa.storage.entity.MetadataItemEntity;

/**
 * Reads and writes the stored metadata items.
 */
public class MetadataItemDAO extends GenericDAOJPAImpl<MetadataItemEntity> {

  /**
   * @return the item of this id, null when there is none
   */
  public MetadataItemEntity find(long id) {
    return getEntityManager().find(MetadataItemEntity.class, id);
  }

  /**
   * @return the items attached to the object by a metadata of the type, in the order created
   */
  public List<MetadataItemEntity> getMetadataItemsByMetadataTypeAndObject(String type, String objectType,
                                                                          String objectId) {
    // Filters on the type of the item's metadata, through its required relation. Ordering by the
    // id the database assigns on insert gives the order of creation.
    return getEntityManager().createQuery("SELECT i FROM SocMetadataItemEntity i WHERE i.metadata.type = :type"
        + " AND i.objectType = :objectType AND i.objectId = :objectId ORDER BY i.id", MetadataItemEntity.class)
                             .setParameter("type", type)
                             .setParameter("objectType", objectType)
                             .setParameter("objectId", objectId)
                             .getResultList();
  }

  /**
   * @return the items attached to the object, whatever the type of their metadata, in the order created
   */
  public List<MetadataItemEntity> getMetadataItemsByObject(String objectType, String objectId) {
    // No condition on the metadata, so items of every type on the object come back. They are in id
    // order, as above.
    return getEntityManager().createQuery("SELECT i FROM SocMetadataItemEntity i WHERE i.objectType = :objectType"
        + " AND i.objectId = :objectId ORDER BY i.id", MetadataItemEntity.class)
                             .setParameter("objectType", objectType)
                             .setParameter("objectId", objectId)
                             .getResultList();
  }

}
