package io.melbetro.social.category.model;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A category to import, with its sub-categories: its id among the imported categories, the label keys of its name
 * by language, and who may link content to it.
 */
@Data
public class CategoryDescriptor {

  /**
   * The key of the import record in the settings, so it must be unique across the whole tree.
   */
  private String                   nameId;

  /**
   * The keys are language tags; the values are keys of the CategoryManagement bundle.
   */
  private Map<String, String>      names;

  private List<String>             linkPermissions;

  private List<CategoryDescriptor> subCategories;

}
