/*
 * Stand-in for the platform's JPA settings store: what the DAOs of the contexts and scopes share.
 */
package org.welvelix.settings.jpa.dao;

import jakarta.persistence.TypedQuery;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.settings.jpa.entity.SettingTypedEntity;

/**
 * The DAO of the contexts, or of the scopes, of the settings.
 */
public abstract class SettingTypedDAO<E extends SettingTypedEntity> extends GenericDAOJPAImpl<E> {

  private final Class<E> entityClass;

  protected SettingTypedDAO(Class<E> entityClass) {
    this.entityClass = entityClass;
  }

  /**
   * @return the entity of this type and name (null for the whole type), null when there is none
   */
  public E find(String type, String name) {
    String entityName = getEntityManager().getMetamodel().entity(entityClass).getName();
    TypedQuery<E> query = getEntityManager().createQuery("SELECT e FROM " + entityName + " e WHERE e.type = :type AND "
        + (name == null ? "e.name IS NULL" : "e.name = :name"), entityClass);
    query.setParameter("type", type);
    if (name != null) {
      query.setParameter("name", name);
    }
    return query.getResultStream().findFirst().orElse(null);
  }

}
