package io.melbetro.social.category.model;

import java.util.List;

import lombok.Data;

/**
 * A category of content, in the tree of categories of its owner (an identity id): its parent is another category of
 * the tree, 0 for the root of the tree. Its name is a translation of the field "name" of the object type "category".
 */
@Data
public class Category {

  /**
   * 0 until the storage creates the category and returns it with its id.
   */
  private long         id;

  /**
   * 0 only for the root, which is the single category of the tree that has no parent.
   */
  private long         parentId;

  private long         ownerId;

  private long         creatorId;

  /** Who may link content to the category: membership expressions, such as {@code *:/platform/users}. */
  private List<String> linkPermissions = List.of();

}
