package org.welvelix.social.core.jpa.storage.dao;

import java.util.List;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.jpa.storage.entity.MetadataEntity;

/**
 * Reads and writes the stored metadata.
 */
public class MetadataDAO extends GenericDAOJPAImpl<MetadataEntity> {

  /**
   * @return the metadata of the name of the type for the audience, null when there is none
   */
  public MetadataEntity findMetadata(String type, String name, long audienceId) {
    // Type, name and audience are unique together, so at most one row matches. The list form gives
    // null on no match instead of the exception of getSingleResult.
    List<MetadataEntity> found = getEntityManager().createQuery("SELECT m FROM SocMetadataEntity m"
        + " WHERE m.type = :type AND m.name = :name AND m.audienceId = :audienceId", MetadataEntity.class)
                                                   .setParameter("type", type)
                                                   .setParameter("name", name)
                                                   .setParameter("audienceId", audienceId)
                                                   .getResultList();
    return found.isEmpty() ? null : found.get(0);
  }

}
