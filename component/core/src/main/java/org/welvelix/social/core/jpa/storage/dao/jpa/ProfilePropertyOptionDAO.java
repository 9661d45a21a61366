package org.welvelix.social.core.jpa.storage.dao.jpa;

import java.util.List;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.jpa.storage.entity.ProfilePropertyOptionEntity;

/**
 * Reads and writes the stored options of the profile property settings.
 */
public class ProfilePropertyOptionDAO extends GenericDAOJPAImpl<ProfilePropertyOptionEntity> {

  /**
   * @return the stored options of the setting of this id
   */
  public List<ProfilePropertyOptionEntity> findOptions(Long settingId) {
    // There is no ORDER BY, so the options come in no set order. An unknown setting id gives an
    // empty list.
    return getEntityManager().createQuery("SELECT o FROM SocProfilePropertyOptionEntity o"
        + " WHERE o.propertySetting.id = :settingId", ProfilePropertyOptionEntity.class)
                             .setParameter("settingId", settingId)
                             .getResultList();
  }

}
