package io.melbetro.social.category.dao;

import io.melbetro.social.category.entity.CategoryEntity;

import java.util.List;

import org.springframework.stereotype.Component;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;

/**
 * Reads and writes the stored categories.
 */
@Component
public class CategoryDAO extends GenericDAOJPAImpl<CategoryEntity> {

  /**
   * @return the category of this id, null when there is none
   */
  public CategoryEntity find(long id) {
    return getEntityManager().find(CategoryEntity.class, id);
  }

  /**
   * @return the root category of the owner, null when there is none
   */
  public CategoryEntity findRootCategory(long ownerId) {
    // A root has parentId 0; ordering by id makes the oldest root the one returned when an owner
    // has several.
    List<CategoryEntity> found = getEntityManager().createQuery("SELECT c FROM SocCategoryEntity c"
        + " WHERE c.ownerId = :ownerId AND c.parentId = 0 ORDER BY c.id", CategoryEntity.class)
                                                   .setParameter("ownerId", ownerId)
                                                   .getResultList();
    return found.isEmpty() ? null : found.get(0);
  }

}
