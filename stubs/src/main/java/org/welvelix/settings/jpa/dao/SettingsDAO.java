/*
 * Stand-in for the platform's JPA settings store: the DAO of the settings.
 */
package org.welvelix.settings.jpa.dao;

import java.util.List;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.settings.jpa.entity.SettingContextEntity;
import org.welvelix.settings.jpa.entity.SettingScopeEntity;
import org.welvelix.settings.jpa.entity.SettingsEntity;

/**
 * The settings.
 */
public class SettingsDAO extends GenericDAOJPAImpl<SettingsEntity> {

  /**
   * @return the setting of this key in the scope of the context, null when there is none
   */
  public SettingsEntity find(SettingContextEntity context, SettingScopeEntity scope, String name) {
    return getEntityManager().createQuery("SELECT s FROM SettingsEntity s"
        + " WHERE s.context = :context AND s.scope = :scope AND s.name = :name", SettingsEntity.class)
                             .setParameter("context", context)
                             .setParameter("scope", scope)
                             .setParameter("name", name)
                             .getResultStream()
                             .findFirst()
                             .orElse(null);
  }

  /**
   * @return the settings in the scope of the context
   */
  public List<SettingsEntity> find(SettingContextEntity context, SettingScopeEntity scope) {
    return getEntityManager().createQuery("SELECT s FROM SettingsEntity s"
        + " WHERE s.context = :context AND s.scope = :scope ORDER BY s.id", SettingsEntity.class)
                             .setParameter("context", context)
                             .setParameter("scope", scope)
                             .getResultList();
  }

  /**
   * @return a page of the contexts of the type that hold a setting of this key in the scope
   */
  public List<SettingContextEntity> findContexts(String contextType, SettingScopeEntity scope, String name, int offset,
                                                 int limit) {
    return getEntityManager().createQuery("SELECT s.context FROM SettingsEntity s"
        + " WHERE s.context.type = :type AND s.scope = :scope AND s.name = :name ORDER BY s.context.id",
                                          SettingContextEntity.class)
                             .setParameter("type", contextType)
                             .setParameter("scope", scope)
                             .setParameter("name", name)
                             .setFirstResult(offset)
                             .setMaxResults(limit)
                             .getResultList();
  }

}
