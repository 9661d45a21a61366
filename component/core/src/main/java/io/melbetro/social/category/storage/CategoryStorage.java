package io.melbetro.social.category.storage;

import io.melbetro.social.category.dao.CategoryDAO;
import io.melbetro.social.category.entity.CategoryEntity;
import io.melbetro.social.category.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The categories in the database, through JPA.
 */
@Component
public class CategoryStorage {

  @Autowired
  private CategoryDAO categoryDAO;

  /**
   * @return the category of this id, null when there is none
   */
  public Category getCategory(long id) {
    return toCategory(categoryDAO.find(id));
  }

  /**
   * @return the root of the owner's tree of categories, null when the owner has none
   */
  public Category getRootCategory(long ownerId) {
    return toCategory(categoryDAO.findRootCategory(ownerId));
  }

  /**
   * @return the category created, with its id
   */
  public Category createCategory(Category category) {
    // A new entity, so the id comes from the database and is read back into the returned category.
    return toCategory(categoryDAO.create(toEntity(category, new CategoryEntity())));
  }

  public Category updateCategory(Category category) {
    // Only the parent, owner, creator and permissions are copied. The id and row come from the
    // entity found.
    return toCategory(categoryDAO.update(toEntity(category, categoryDAO.find(category.getId()))));
  }

  private static CategoryEntity toEntity(Category category, CategoryEntity entity) {
    entity.setParentId(category.getParentId());
    entity.setOwnerId(category.getOwnerId());
    entity.setCreatorId(category.getCreatorId());
    // Copied into a mutable list, so that JPA can manage the collection even when the model holds
    // an immutable list.
    entity.setLinkPermissions(new ArrayList<>(category.getLinkPermissions()));
    return entity;
  }

  private static Category toCategory(CategoryEntity entity) {
    if (entity == null) {
      return null;
    }
    Category category = new Category();
    category.setId(entity.getId());
    category.setParentId(entity.getParentId());
    category.setOwnerId(entity.getOwnerId());
    category.setCreatorId(entity.getCreatorId());
    // An unmodifiable copy, so that changes made through the model never reach the entity's
    // collection.
    category.setLinkPermissions(List.copyOf(entity.getLinkPermissions()));
    return category;
  }

}
