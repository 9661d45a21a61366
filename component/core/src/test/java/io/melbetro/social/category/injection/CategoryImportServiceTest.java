/*
 * Checks the shipped default category file and the English labels bundle, then simulates importing
 * into an instance that already holds every category except the Work Areas branch. Before each
 * test the JSON is parsed through the service itself, and every test reads that list. The import
 * tests fake the setting service as a nameId-to-id store and fake category storage so that it
 * hands out ids. They then check which categories are created, translated and recorded, and in
 * what order the ids are saved. The runner injects the five mocks into the service under test.
 */
package io.melbetro.social.category.injection;

import static io.melbetro.social.category.injection.CategoryImportService.CATEGORY_CONTEXT;
import static io.melbetro.social.category.injection.CategoryImportService.CATEGORY_IMPORT_SCOPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.social.category.model.Category;
import io.melbetro.social.category.model.CategoryDescriptor;
import io.melbetro.social.category.storage.CategoryStorage;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.portal.config.UserACL;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CategoryImportServiceTest {

  /**
   * Both paths resolve against the JVM working directory, so the test must run from the core
   * module directory for the labels path to reach the webapp module.
   */
  private static final Path                   DESCRIPTORS_FILE     = Path.of("src/main/resources/default-categories.json");

  private static final Path                   LABELS_FILE          =
                                                               Path.of("../../webapp/src/main/resources/locale/portlet/CategoryManagement_en.properties");

  /**
   * This is the nameId of the branch that the existing-instance simulation leaves out of the
   * stored ids, so the import treats it as new.
   */
  private static final String                 WORK_AREAS           = "workAreasCategory";

  /**
   * The order matters: the first test compares this list to the parsed children with a list
   * equality.
   */
  private static final List<String>           WORK_AREA_CHILDREN   = List.of("workAreaTasksAndProjectsCategory",
                                                                             "workAreaFormsAndListsCategory",
                                                                             "workAreaProcessesCategory",
                                                                             "workAreaContentAndKnowledgeCategory",
                                                                             "workAreaPeopleAndSpacesCategory",
                                                                             "workAreaCommunicationAndCalendarCategory",
                                                                             "workAreaInsightsCategory",
                                                                             "workAreaAdministrationCategory");

  /**
   * The root category is given this id, which stays clear of the ids from nextId because those
   * start above 100.
   */
  private static final long                   ROOT_ID              = 1L;

  @Mock
  private CategoryTranslationImportService    categoryTranslationImportService;

  @Mock
  private CategoryStorage                     categoryStorage;

  @Mock
  private IdentityManager                     identityManager;

  @Mock
  private UserACL                             userAcl;

  @Mock
  private SettingService                      settingService;

  @InjectMocks
  private CategoryImportService               categoryImportService;

  private List<CategoryDescriptor>            descriptors;

  @Before
  public void readShippedDescriptors() throws Exception {
    // parseDescriptors takes a URL, so the relative path is first made absolute through its URI.
    URL url = DESCRIPTORS_FILE.toUri().toURL();

    descriptors = categoryImportService.parseDescriptors(url);

    // A non-empty result keeps the loops in later tests from passing with nothing to check.
    assertFalse("the shipped default categories must parse", descriptors.isEmpty());
  }

  @Test
  public void workAreasShipsWithItsEightSubCategories() {
    CategoryDescriptor workAreas = getDescriptor(WORK_AREAS);

    assertNotNull("Work Areas must be a top-level default category", workAreas);
    // List equality checks both the set of children and their exact order.
    assertEquals(WORK_AREA_CHILDREN,
                 workAreas.getSubCategories().stream().map(CategoryDescriptor::getNameId).toList());
    // A null child list and an empty one both count as a leaf.
    assertTrue("a Work Areas sub-category has no children of its own",
               workAreas.getSubCategories().stream()
                        .allMatch(c -> c.getSubCategories() == null || c.getSubCategories().isEmpty()));

    assertEquals(List.of("*:/platform/users"), workAreas.getLinkPermissions());
    workAreas.getSubCategories()
             .forEach(c -> assertEquals(c.getNameId(), List.of("*:/platform/users"), c.getLinkPermissions()));
  }

  @Test
  public void everyNameIdIsUniqueAndNotTheVersionKey() {
    List<String> nameIds = new ArrayList<>();
    descriptors.forEach(d -> collectNameIds(d, nameIds));

    // A repeat shrinks the set; for example, 10 ids with one name used twice give a set of 9, and
    // the assertion fails.
    assertEquals("duplicate nameId in " + nameIds,
                 nameIds.size(),
                 new HashSet<>(nameIds).size());
    assertFalse(nameIds.contains("version"));
  }

  @Test
  public void everyLabelKeyIsInTheEnglishBundle() throws Exception {
    Properties labels = new Properties();
    try (InputStream inputStream = Files.newInputStream(LABELS_FILE)) {
      labels.load(inputStream);
    }

    List<CategoryDescriptor> all = new ArrayList<>();
    descriptors.forEach(d -> collect(d, all));
    for (CategoryDescriptor descriptor : all) {
      // The "en" entry of each descriptor's names is used as the bundle key, not as display text.
      String key = descriptor.getNames().get("en");
      assertTrue("missing label " + key + " of " + descriptor.getNameId(), labels.containsKey(key));
    }

    // This also pins the English text of the new top-level category.
    assertEquals("Work Areas",
                 labels.getProperty("categoryManagement.category.workAreas.name"));
  }

  @Test
  public void anExistingInstanceImportsTheNewBranchAloneWithItsChildren() {
    Map<String, Long> stored = importOnAnExistingInstance();

    Set<String> imported = new HashSet<>(WORK_AREA_CHILDREN);
    imported.add(WORK_AREAS);
    // The Work Areas parent plus its eight children make nine nodes, so nine creates are expected.
    verify(categoryStorage, times(imported.size())).createCategory(any(Category.class));
    // Neither updates nor lookups by id are allowed, so categories that already exist are left
    // alone.
    verify(categoryStorage, never()).updateCategory(any(Category.class));
    verify(categoryStorage, never()).getCategory(anyLong());

    for (String nameId : imported) {
      verify(settingService).set(eq(CATEGORY_CONTEXT),
                                 eq(CATEGORY_IMPORT_SCOPE),
                                 eq(nameId),
                                 any());
    }
    // Any context and scope are matched here, so no stored nameId may be written under any key.
    for (String nameId : stored.keySet()) {
      verify(settingService, never()).set(any(Context.class),
                                          any(Scope.class),
                                          eq(nameId),
                                          any());
    }
    // One translation save is expected for each created category, always under object type
    // "category" and field "name".
    verify(categoryTranslationImportService,
           times(imported.size())).saveTranslationLabels(eq("category"),
                                                         anyLong(),
                                                         eq("name"),
                                                         anyMap());
  }

  @Test
  public void theWorkAreasIdIsRecordedAfterEveryChildsId() {
    importOnAnExistingInstance();

    // A fresh InOrder for each child means each pass checks only that this child's id is set
    // before a Work Areas set.
    for (String child : WORK_AREA_CHILDREN) {
      InOrder order = inOrder(settingService);
      order.verify(settingService).set(eq(CATEGORY_CONTEXT),
                                       eq(CATEGORY_IMPORT_SCOPE),
                                       eq(child),
                                       any());
      order.verify(settingService).set(eq(CATEGORY_CONTEXT),
                                       eq(CATEGORY_IMPORT_SCOPE),
                                       eq(WORK_AREAS),
                                       any());
    }
  }

  @Test
  public void theImportedIdsStayUnderTheirStoredScopeAndContext() {
    // The literal ids are pinned so that ids recorded by earlier imports are still found under the
    // same keys.
    assertEquals("CATEGORY_IMPORT", CATEGORY_IMPORT_SCOPE.getId());
    assertEquals("CATEGORY", CATEGORY_CONTEXT.getId());
  }

  private Map<String, Long> importOnAnExistingInstance() {
    Map<String, Long> stored = new HashMap<>();
    // Stored and created ids share one counter starting at 100. With N stored ids, those take 101
    // to 100+N and new categories get 101+N onward, so no two ids collide.
    AtomicLong nextId = new AtomicLong(100L);
    // Every node of each top-level tree except Work Areas gets a stored id, children included.
    descriptors.stream()
               .filter(d -> !WORK_AREAS.equals(d.getNameId()))
               .forEach(d -> collectNameIds(d, new ArrayList<>())
                                                                 .forEach(id -> stored.put(id, nextId.incrementAndGet())));

    // Lenient stubbing keeps the strict runner from reporting this stub as unused.
    lenient().when(settingService.get(any(Context.class), any(Scope.class), anyString()))
             .thenAnswer(invocation -> {
               // Argument 2 is the key. An unknown nameId returns null, meaning not yet imported,
               // and a known one returns its id as a string value.
               Long id = stored.get(invocation.getArgument(2, String.class));
               return id == null ? null : SettingValue.create(String.valueOf(id));
             });
    mockIdentities();

    Category root = new Category();
    root.setId(ROOT_ID);
    // Any owner id gets the same root, whose id is ROOT_ID.
    when(categoryStorage.getRootCategory(anyLong())).thenReturn(root);
    // Mirrors storage giving the new row an id: the id is set on the argument, and that same
    // object is returned.
    when(categoryStorage.createCategory(any(Category.class))).thenAnswer(invocation -> {
      Category category = invocation.getArgument(0);
      category.setId(nextId.incrementAndGet());
      return category;
    });

    // Every descriptor is passed in, including already stored ones, so skipping them is up to the
    // service.
    descriptors.forEach(categoryImportService::importDescriptor);

    return stored;
  }

  /**
   * These stubs are not lenient, so the strict runner fails the import tests unless the import
   * asks for the super user and both identities.
   */
  private void mockIdentities() {
    when(userAcl.getSuperUser()).thenReturn("root");

    Identity userIdentity = new Identity("1");
    when(identityManager.getOrCreateUserIdentity("root")).thenReturn(userIdentity);
    Identity groupIdentity = new Identity("2");
    when(identityManager.getOrCreateGroupIdentity("/platform/administrators")).thenReturn(groupIdentity);
  }

  private CategoryDescriptor getDescriptor(String nameId) {
    // A missing nameId yields null, so the caller's assertNotNull reports it with its message.
    return descriptors.stream().filter(d -> nameId.equals(d.getNameId())).findFirst().orElse(null);
  }

  /**
   * Adds ids in parent-before-children order and returns the same list, which lets the caller
   * chain on the result.
   */
  private static List<String> collectNameIds(CategoryDescriptor descriptor, List<String> nameIds) {
    List<CategoryDescriptor> all = new ArrayList<>();
    collect(descriptor, all);
    all.forEach(d -> nameIds.add(d.getNameId()));
    return nameIds;
  }

  /**
   * Pre-order recursion: a node comes before its subtree, and a null child list ends that branch.
   */
  private static void collect(CategoryDescriptor descriptor, List<CategoryDescriptor> all) {
    all.add(descriptor);
    if (descriptor.getSubCategories() != null) {
      descriptor.getSubCategories().forEach(d -> collect(d, all));
    }
  }

}
