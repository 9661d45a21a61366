package io.melbetro.social.category.injection;

import io.melbetro.social.category.model.Category;
import io.melbetro.social.category.model.CategoryDescriptor;
import io.melbetro.social.category.storage.CategoryStorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.portal.config.UserACL;
import org.welvelix.social.core.manager.IdentityManager;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

/**
 * Imports the default categories that default-categories.json ships into the tree of the administrators' group,
 * created by the super user, once the application has started. Each imported category's id is kept in the settings under
 * its nameId, so that a category is imported once: a later start imports only the categories shipped since.
 */
@Service
public class CategoryImportService {

  /**
   * The nameId to id records live under this context and scope. Changing either one makes every
   * category be imported again on the next start.
   */
  public static final Context     CATEGORY_CONTEXT      = Context.GLOBAL.id("CATEGORY");

  public static final Scope       CATEGORY_IMPORT_SCOPE = Scope.APPLICATION.id("CATEGORY_IMPORT");

  private static final String     DESCRIPTORS           = "default-categories.json";

  private static final String     OWNER_GROUP           = "/platform/administrators";

  private static final String     OBJECT_TYPE           = "category";

  private static final String     NAME_FIELD            = "name";

  private static final JsonMapper MAPPER                = JsonMapper.builder().build();

  @Autowired
  private CategoryTranslationImportService categoryTranslationImportService;

  @Autowired
  private CategoryStorage         categoryStorage;

  @Autowired
  private IdentityManager         identityManager;

  @Autowired
  private UserACL                 userAcl;

  @Autowired
  private SettingService          settingService;

  /**
   * Imports the shipped default categories in a request of the portal container, which commits them.
   */
  @EventListener(ApplicationReadyEvent.class)
  public void importDefaultCategories() {
    // Ended in finally, so the request ends even when a descriptor throws. The descriptors after
    // the failing one are then not imported on this start.
    RequestLifeCycle.begin(ExoContainerContext.getCurrentContainer());
    try {
      // Resolved through this class's loader, so the file must be on the classpath of this module.
      parseDescriptors(getClass().getClassLoader().getResource(DESCRIPTORS)).forEach(this::importDescriptor);
    } finally {
      RequestLifeCycle.end();
    }
  }

  /**
   * @return the descriptors of the JSON array at the URL
   */
  public List<CategoryDescriptor> parseDescriptors(URL url) {
    try (InputStream inputStream = url.openStream()) {
      return MAPPER.readValue(inputStream, new TypeReference<List<CategoryDescriptor>>() {
      });
    } catch (IOException e) {
      // Unchecked, so an unreadable file aborts the whole import at startup.
      throw new UncheckedIOException("The categories of " + url + " can't be read", e);
    }
  }

  /**
   * Imports the category of the descriptor under the root of the administrators' tree, with its sub-categories,
   * those already imported left as they are.
   */
  public void importDescriptor(CategoryDescriptor descriptor) {
    // The group identity and the super user's identity are created when they are missing. Their
    // string ids are numeric.
    long ownerId = Long.parseLong(identityManager.getOrCreateGroupIdentity(OWNER_GROUP).getId());
    long creatorId = Long.parseLong(identityManager.getOrCreateUserIdentity(userAcl.getSuperUser()).getId());
    Category root = categoryStorage.getRootCategory(ownerId);
    if (root == null) {
      // A root that this import creates has parentId 0 and no link permissions.
      root = categoryStorage.createCategory(newCategory(0, ownerId, creatorId, List.of()));
    }
    importDescriptor(descriptor, root.getId(), ownerId, creatorId);
  }

  private void importDescriptor(CategoryDescriptor descriptor, long parentId, long ownerId, long creatorId) {
    // The settings key is the bare nameId, so a nameId must be unique across the whole tree at
    // every depth. A repeated one is taken as already imported.
    SettingValue<?> storedId = settingService.get(CATEGORY_CONTEXT, CATEGORY_IMPORT_SCOPE, descriptor.getNameId());
    long id;
    if (storedId == null) {
      Category category = categoryStorage.createCategory(newCategory(parentId,
                                                                     ownerId,
                                                                     creatorId,
                                                                     descriptor.getLinkPermissions()));
      id = category.getId();
      // The labels are saved only when the category is created. A later change of its label keys
      // is not applied to a category already imported.
      categoryTranslationImportService.saveTranslationLabels(OBJECT_TYPE, id, NAME_FIELD, descriptor.getNames());
    } else {
      // The id was stored as text, so it is parsed back.
      id = Long.parseLong(String.valueOf(storedId.getValue()));
    }
    // The sub-categories of an imported category are still visited, so that children shipped later
    // are added under its stored id.
    if (descriptor.getSubCategories() != null) {
      descriptor.getSubCategories().forEach(child -> importDescriptor(child, id, ownerId, creatorId));
    }
    // Recorded after its sub-categories, so that a branch counts as imported once all of it is
    if (storedId == null) {
      settingService.set(CATEGORY_CONTEXT,
                         CATEGORY_IMPORT_SCOPE,
                         descriptor.getNameId(),
                         SettingValue.create(String.valueOf(id)));
    }
  }

  /**
   * Null link permissions become an empty list, so that the storage always copies a list.
   */
  private static Category newCategory(long parentId, long ownerId, long creatorId, List<String> linkPermissions) {
    Category category = new Category();
    category.setParentId(parentId);
    category.setOwnerId(ownerId);
    category.setCreatorId(creatorId);
    category.setLinkPermissions(linkPermissions == null ? List.of() : linkPermissions);
    return category;
  }

}
