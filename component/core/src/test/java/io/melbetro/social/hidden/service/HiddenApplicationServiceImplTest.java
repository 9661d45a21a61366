/*
 * Checks, against Mockito mocks of the settings, layout, resource bundle, identity and plugin
 * services, how the hidden-application service handles windows. It covers hiding and showing a
 * window for one user, listing a user's hidden windows, and clearing or copying every user's
 * choice for one window. It also covers the global hide-allowed option. Each choice is a setting
 * named "type:name", stored in a user context under HIDDEN_APPLICATIONS_SCOPE, while the option
 * lives in the global context under HIDE_ALLOWED_SCOPE. setUp wires a single plugin of type
 * "links" and a single known user. The bulk tests feed the user contexts to the service in reads
 * of 100.
 */
package io.melbetro.social.hidden.service;

import static io.melbetro.social.hidden.service.HiddenApplicationServiceImpl.HIDDEN_APPLICATIONS_SCOPE;
import static io.melbetro.social.hidden.service.HiddenApplicationServiceImpl.HIDE_ALLOWED_SCOPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import io.melbetro.social.cms.utils.PageContentBlockUtils;
import io.melbetro.social.hidden.model.HiddenApplication;
import io.melbetro.social.hidden.plugin.HiddenApplicationPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.portal.config.model.Page;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.portal.mop.SiteKey;
import org.welvelix.portal.mop.page.PageKey;
import org.welvelix.portal.mop.service.LayoutService;
import org.welvelix.services.resources.ResourceBundleManager;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityRegistry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.MockitoJUnitRunner;
import org.springframework.beans.factory.ObjectProvider;

@RunWith(MockitoJUnitRunner.class)
public class HiddenApplicationServiceImplTest {

  /**
   * The only user setUp registers an identity for; any other name, such as "nobody", resolves to
   * no identity.
   */
  private static final String USERNAME = "testuser";

  /**
   * The application type answered by the single mocked plugin; a setting key with another type,
   * such as "uninstalled:window", finds no plugin.
   */
  private static final String TYPE = "links";

  private static final String NAME = "Untitled-1-abc";

  /**
   * Parsed with PageKey.parse by the stubs below, and its site part is looked up as
   * SiteKey.portal("dw").
   */
  private static final String PAGE_REFERENCE = "portal::dw::overview";

  /**
   * Name of the setting that holds both a user's choice and the window's option: type, a colon,
   * then name, so "links:Untitled-1-abc". Every verify on the settings mock expects this exact
   * join.
   */
  private static final String KEY = TYPE + ":" + NAME;

  @Mock
  private SettingService             settingService;

  @Mock
  private LayoutService              layoutService;

  @Mock
  private ResourceBundleManager      resourceBundleManager;

  @Mock
  private IdentityRegistry           identityRegistry;

  /**
   * The service reaches its plugins only through stream(), so the tests can change the set of
   * plugins between calls.
   */
  @Mock
  private ObjectProvider<HiddenApplicationPlugin> plugins;

  @Mock
  private HiddenApplicationPlugin    plugin;

  @InjectMocks
  private HiddenApplicationServiceImpl hiddenApplicationService;

  /**
   * Rebuilt for each test; the canView stubs match this exact instance, the one the registry
   * returns for USERNAME.
   */
  private Identity                   identity;

  @Before
  public void setUp() {
    identity = new Identity(USERNAME);
    // Lenient because several tests never ask the plugin for its type, and strict stubbing would
    // fail them.
    lenient().when(plugin.getApplicationType()).thenReturn(TYPE);
    // thenAnswer builds a fresh Stream on every call. A Stream can be traversed only once, so a
    // single returned stream would throw IllegalStateException on the service's second lookup.
    lenient().when(plugins.stream()).thenAnswer(invocation -> Stream.of(plugin));
    // Names without a stub get null from the mock, which the service must treat as an unknown
    // user.
    lenient().when(identityRegistry.getIdentity(USERNAME)).thenReturn(identity);
  }

  @Test
  public void hideAnUnknownTypeIsNotFound() {
    // No plugin reports the type "unknown", so the lookup fails before any window or user is read.
    assertThrows(ObjectNotFoundException.class,
                 () -> hiddenApplicationService.hide("unknown", NAME, USERNAME));

    verify(settingService, never()).set(any(), any(), anyString(), any());
  }

  @Test
  public void hideAnUnknownWindowIsNotFound() {
    // getApplication is not stubbed here, so the mock returns null and the window counts as
    // missing.
    assertThrows(ObjectNotFoundException.class,
                 () -> hiddenApplicationService.hide(TYPE, NAME, USERNAME));

    verify(settingService, never()).set(any(), any(), anyString(), any());
  }

  @Test
  public void hideAWindowTheUserCannotViewIsNotFound() {
    // hide asks the plugin with a null language; a stub for any other language would not match and
    // would return null.
    when(plugin.getApplication(NAME, null)).thenReturn(new HiddenApplication(TYPE, NAME, null, PAGE_REFERENCE, true));
    when(plugin.canView(NAME, identity)).thenReturn(false);

    // A window the user cannot view fails with the same exception as a missing window.
    assertThrows(ObjectNotFoundException.class,
                 () -> hiddenApplicationService.hide(TYPE, NAME, USERNAME));

    verify(settingService, never()).set(any(), any(), anyString(), any());
  }

  @Test
  public void hideByAnUnknownUserIsNotFound() {
    when(plugin.getApplication(NAME, null)).thenReturn(new HiddenApplication(TYPE, NAME, null, PAGE_REFERENCE, true));

    // "nobody" has no identity, so hide fails before canView is reached, as the next verify shows.
    assertThrows(ObjectNotFoundException.class,
                 () -> hiddenApplicationService.hide(TYPE, NAME, "nobody"));

    verify(plugin, never()).canView(anyString(), any());
    verify(settingService, never()).set(any(), any(), anyString(), any());
  }

  @Test
  public void showByABlankUserDoesNothing() {
    // A null user and a whitespace-only user are both ignored; the service does not even call
    // remove.
    hiddenApplicationService.show(TYPE, NAME, null);
    hiddenApplicationService.show(TYPE, NAME, " ");

    verifyNoInteractions(settingService);
  }

  @Test
  public void getHiddenApplicationsLeavesOutAWindowThatFailsToResolve() {
    // LinkedHashMap fixes the order in which the stored choices are handed to the service.
    Map<String, SettingValue> storedSettings = new LinkedHashMap<>();
    storedSettings.put("links:broken", SettingValue.create("10"));
    storedSettings.put("links:badReference", SettingValue.create("20"));
    storedSettings.put("links:first", SettingValue.create("30"));
    when(settingService.getSettingsByContextAndScope(Context.USER.getName(),
                                                     USERNAME,
                                                     HIDDEN_APPLICATIONS_SCOPE.getName(),
                                                     HIDDEN_APPLICATIONS_SCOPE.getId()))
                                                                          .thenReturn(storedSettings);
    // A plugin failure on one entry must be caught so that the rest of the list still comes back.
    when(plugin.getApplication("broken", "en")).thenThrow(new IllegalStateException("plugin failure"));
    // A page reference that cannot be parsed also drops the window, rather than failing the
    // listing.
    when(plugin.getApplication("badReference",
                               "en")).thenReturn(new HiddenApplication(TYPE,
                                                                       "badReference",
                                                                       null,
                                                                       "not a page reference",
                                                                       true));
    // A null page reference means no layout lookup, so this window is kept on its plugin's word
    // alone.
    when(plugin.getApplication("first", "en")).thenReturn(new HiddenApplication(TYPE, "first", "First", null, true));
    when(plugin.canView(anyString(), eq(identity))).thenReturn(true);

    // The language given here is passed to getApplication, unlike hide, which passes null.
    List<HiddenApplication> hiddenApplications = hiddenApplicationService.getHiddenApplications(USERNAME, "en");

    assertEquals("The other hidden windows stay listed, to be shown again",
                 List.of("first"),
                 hiddenApplications.stream().map(HiddenApplication::getName).toList());
  }

  @Test
  public void hideAWindowThatDoesNotAllowItIsABadRequest() {
    // The last constructor argument is false; as the test name puts it, this window does not allow
    // hiding.
    when(plugin.getApplication(NAME, null)).thenReturn(new HiddenApplication(TYPE, NAME, null, PAGE_REFERENCE, false));
    when(plugin.canView(NAME, identity)).thenReturn(true);

    IllegalArgumentException exception = assertThrows(IllegalArgumentException.class,
                                                      () -> hiddenApplicationService.hide(TYPE, NAME, USERNAME));

    // The message is a key rather than display text.
    assertEquals("hiddenApplication.hideNotAllowed", exception.getMessage());
    verify(settingService, never()).set(any(), any(), anyString(), any());
  }

  @Test
  public void hideStoresTheChoiceOfTheUserOnly() throws Exception {
    when(plugin.getApplication(NAME, null)).thenReturn(new HiddenApplication(TYPE, NAME, null, PAGE_REFERENCE, true));
    when(plugin.canView(NAME, identity)).thenReturn(true);

    hiddenApplicationService.hide(TYPE, NAME, USERNAME);

    // Only the context, scope and key are checked; the stored value is whatever the service
    // chooses to write.
    verify(settingService).set(eq(Context.USER.id(USERNAME)), eq(HIDDEN_APPLICATIONS_SCOPE), eq(KEY), any());
  }

  @Test
  public void showRemovesTheChoiceOfTheUser() {
    hiddenApplicationService.show(TYPE, NAME, USERNAME);

    // Showing removes the user's setting for KEY.
    verify(settingService).remove(Context.USER.id(USERNAME), HIDDEN_APPLICATIONS_SCOPE, KEY);
  }

  @Test
  public void isHiddenReadsTheChoiceOfTheUser() {
    // The get stub is not in place yet, so the mock returns null and the window reads as not
    // hidden; a null user is also not hidden.
    assertFalse(hiddenApplicationService.isHidden(TYPE, NAME, USERNAME));
    assertFalse(hiddenApplicationService.isHidden(TYPE, NAME, null));

    when(settingService.get(Context.USER.id(USERNAME),
                            HIDDEN_APPLICATIONS_SCOPE,
                            KEY)).thenAnswer(invocation -> SettingValue.create("1"));
    assertTrue(hiddenApplicationService.isHidden(TYPE, NAME, USERNAME));
  }

  @Test
  public void getHiddenApplicationsKeepsOnlyTheWindowsStillShownToTheUserInTheOrderTheyWereHidden() {
    Map<String, SettingValue> storedSettings = new LinkedHashMap<>();
    // "second" is put in before "first" but carries the larger value, so the expected result shows
    // the list is not in map order.
    storedSettings.put("links:second", SettingValue.create("20"));
    storedSettings.put("links:first", SettingValue.create("10"));
    // Stored with its flag false, so it is dropped from the list.
    storedSettings.put("links:notAllowed", SettingValue.create("30"));
    // Not on any page: its plugin alone answers for it.
    storedSettings.put("links:noPage", SettingValue.create("40"));
    // Its page reference names a page the layout mock does not return, so getPage yields null and
    // the window is dropped.
    storedSettings.put("links:deletedPage", SettingValue.create("50"));
    // canView answers false for this name only.
    storedSettings.put("links:notViewable", SettingValue.create("60"));
    // No longer served by its plugin, as when the window was deleted.
    storedSettings.put("links:deleted", SettingValue.create("70"));
    // On a page visible to the user, but no longer part of the page layout.
    storedSettings.put("links:removedWindow", SettingValue.create("75"));
    // Not served by any plugin, as when its addon was uninstalled.
    storedSettings.put("uninstalled:window", SettingValue.create("80"));
    when(settingService.getSettingsByContextAndScope(Context.USER.getName(),
                                                     USERNAME,
                                                     HIDDEN_APPLICATIONS_SCOPE.getName(),
                                                     HIDDEN_APPLICATIONS_SCOPE.getId())).thenReturn(storedSettings);

    // The language here is "fr", so these stubs answer only the "fr" call below.
    when(plugin.getApplication("first", "fr")).thenReturn(new HiddenApplication(TYPE,
                                                                                "first",
                                                                                "First",
                                                                                PAGE_REFERENCE,
                                                                                true));
    when(plugin.getApplication("second", "fr")).thenReturn(new HiddenApplication(TYPE,
                                                                                 "second",
                                                                                 "Second",
                                                                                 PAGE_REFERENCE,
                                                                                 true));
    when(plugin.getApplication("notAllowed", "fr")).thenReturn(new HiddenApplication(TYPE,
                                                                                     "notAllowed",
                                                                                     null,
                                                                                     PAGE_REFERENCE,
                                                                                     false));
    when(plugin.getApplication("noPage", "fr")).thenReturn(new HiddenApplication(TYPE,
                                                                                 "noPage",
                                                                                 null,
                                                                                 null,
                                                                                 true));
    when(plugin.getApplication("deletedPage", "fr")).thenReturn(new HiddenApplication(TYPE,
                                                                                      "deletedPage",
                                                                                      null,
                                                                                      "portal::dw::gone",
                                                                                      true));
    when(plugin.getApplication("notViewable", "fr")).thenReturn(new HiddenApplication(TYPE,
                                                                                      "notViewable",
                                                                                      null,
                                                                                      PAGE_REFERENCE,
                                                                                      true));
    when(plugin.getApplication("removedWindow", "fr")).thenReturn(new HiddenApplication(TYPE,
                                                                                        "removedWindow",
                                                                                        null,
                                                                                        PAGE_REFERENCE,
                                                                                        true));
    // One answer covers every name: only "notViewable" is refused.
    when(plugin.canView(anyString(), eq(identity))).thenAnswer(invocation -> !"notViewable".equals(invocation.getArgument(0)));

    Page page = new Page();
    page.setTitle("Overview");
    // PageKey.parse builds the key again, so the stub relies on PageKey equality to match the
    // service's own parse.
    when(layoutService.getPage(PageKey.parse(PAGE_REFERENCE))).thenReturn(page);
    PortalConfig portalConfig = new PortalConfig();
    portalConfig.setName("dw");
    portalConfig.setLabel("Digital Workplace");
    when(layoutService.getPortalConfig(SiteKey.portal("dw"))).thenReturn(portalConfig);

    List<HiddenApplication> hiddenApplications;
    // The static mock is active only in this thread until closed; try-with-resources closes it so
    // that the real PageContentBlockUtils comes back for other tests.
    try (MockedStatic<PageContentBlockUtils> pageContentBlockUtils = mockStatic(PageContentBlockUtils.class)) {
      // The window name is the setting name searched in the page; only "removedWindow" is reported
      // as absent from the layout.
      pageContentBlockUtils.when(() -> PageContentBlockUtils.hasWidgetWithSettingName(eq(layoutService),
                                                                                      eq(page),
                                                                                      anyString()))
                           .thenAnswer(invocation -> !"removedWindow".equals(invocation.getArgument(2)));

      hiddenApplications = hiddenApplicationService.getHiddenApplications(USERNAME, "fr");
    }

    // Expected order by stored value: first (10), second (20), noPage (40). Dropped are notAllowed
    // (flag false), deletedPage (no page), notViewable (canView false), deleted (plugin returns
    // null), removedWindow (not in the layout) and uninstalled:window (no plugin).
    assertEquals("A window with no page reference, not on a page, is kept: its plugin answers for it",
                 List.of("first", "second", "noPage"),
                 hiddenApplications.stream().map(HiddenApplication::getName).toList());
    // noPage has no page reference, so it gets no page title.
    assertNull(hiddenApplications.get(2).getPageTitle());
    HiddenApplication first = hiddenApplications.get(0);
    assertEquals(TYPE, first.getType());
    assertEquals("First", first.getTitle());
    // The page title comes from the Page, and the site label from the PortalConfig, not from the
    // plugin.
    assertEquals("Overview", first.getPageTitle());
    assertEquals("Digital Workplace", first.getSiteLabel());
  }

  @Test
  public void getHiddenApplicationsResolvesASiteLabelGivenAsABundleKey() {
    when(settingService.getSettingsByContextAndScope(Context.USER.getName(),
                                                     USERNAME,
                                                     HIDDEN_APPLICATIONS_SCOPE.getName(),
                                                     HIDDEN_APPLICATIONS_SCOPE.getId()))
                                                                          .thenReturn(Map.of(KEY, SettingValue.create("1")));
    // anyString lets the same stub answer both the "fr" and the "de" listing below.
    when(plugin.getApplication(eq(NAME), anyString())).thenReturn(new HiddenApplication(TYPE,
                                                                                        NAME,
                                                                                        "List",
                                                                                        PAGE_REFERENCE,
                                                                                        true));
    when(plugin.canView(NAME, identity)).thenReturn(true);
    Page page = new Page();
    when(layoutService.getPage(PageKey.parse(PAGE_REFERENCE))).thenReturn(page);
    PortalConfig portalConfig = new PortalConfig();
    portalConfig.setName("dw");
    // A label written as #{...} is read as a bundle key rather than shown as is.
    portalConfig.setLabel("#{portal.dw.label}");
    when(layoutService.getPortalConfig(SiteKey.portal("dw"))).thenReturn(portalConfig);
    // Only "fr" has a bundle. For "de" the mock returns null, so the key stays unresolved and the
    // site name "dw" is used.
    when(resourceBundleManager.getNavigationResourceBundle("fr", "portal", "dw")).thenReturn(new ListResourceBundle() {
      @Override
      protected Object[][] getContents() {
        return new Object[][] { { "portal.dw.label", "Espace de travail" } };
      }
    });

    try (MockedStatic<PageContentBlockUtils> pageContentBlockUtils = mockStatic(PageContentBlockUtils.class)) {
      pageContentBlockUtils.when(() -> PageContentBlockUtils.hasWidgetWithSettingName(layoutService, page, NAME))
                           .thenReturn(true);

      assertEquals("A bundle key label is resolved through the site navigation bundle of the language",
                   "Espace de travail",
                   hiddenApplicationService.getHiddenApplications(USERNAME, "fr").get(0).getSiteLabel());
      assertEquals("A label no bundle resolves falls back to the site name",
                   "dw",
                   hiddenApplicationService.getHiddenApplications(USERNAME, "de").get(0).getSiteLabel());
    }
  }

  @Test
  public void getHiddenApplicationsOfAnUnknownUserIsEmpty() {
    // With no identity, the result is empty before any setting is read.
    assertTrue(hiddenApplicationService.getHiddenApplications("nobody", "fr").isEmpty());
    verify(settingService, never()).getSettingsByContextAndScope(anyString(),
                                                                 anyString(),
                                                                 anyString(),
                                                                 anyString());
  }

  @Test
  public void clearHiddenChoicesShowsTheWindowAgainToEveryUserPageAfterPage() {
    // Exactly 100 contexts, one full read.
    List<Context> firstPage = IntStream.range(0, 100)
                                       .mapToObj(i -> Context.USER.id("user" + i))
                                       .toList();
    List<Context> secondPage = List.of(Context.USER.id("last"));

    // Both reads are at offset 0 with size 100. Removing choices shrinks the result, so the
    // service must reread from the start rather than advance the offset. After the second value,
    // thenReturn keeps repeating it.
    when(settingService.getContextsByTypeAndScopeAndSettingName(Context.USER.getName(),
                                                                HIDDEN_APPLICATIONS_SCOPE.getName(),
                                                                HIDDEN_APPLICATIONS_SCOPE.getId(),
                                                                KEY,
                                                                0,
                                                                100)).thenReturn(firstPage, secondPage);

    hiddenApplicationService.clearHiddenChoices(TYPE, NAME);

    verify(settingService).remove(Context.USER.id("user0"), HIDDEN_APPLICATIONS_SCOPE, KEY);
    verify(settingService).remove(Context.USER.id("user99"), HIDDEN_APPLICATIONS_SCOPE, KEY);
    verify(settingService).remove(Context.USER.id("last"), HIDDEN_APPLICATIONS_SCOPE, KEY);
    // 100 from the first read plus "last" from the second makes 101 removals.
    verify(settingService, times(101)).remove(any(Context.class), eq(HIDDEN_APPLICATIONS_SCOPE), eq(KEY));
    // The clearing ends after the short second read, without a third.
    verify(settingService, times(2)).getContextsByTypeAndScopeAndSettingName(anyString(),
                                                                             anyString(),
                                                                             anyString(),
                                                                             anyString(),
                                                                             eq(0),
                                                                             eq(100));
  }

  @Test
  public void clearHiddenChoicesClearsMoreThanTenFullPages() {
    List<List<Context>> pages = new ArrayList<>();
    // Eleven reads: ten of 100 users, then the loop's last bound, min(1100, 1001) = 1001, leaves
    // one user, user1000.
    for (int page = 0; page < 11; page++) {
      int start = page * 100;
      pages.add(IntStream.range(start, Math.min(start + 100, 1001))
                         .mapToObj(i -> Context.USER.id("user" + i))
                         .toList());
    }
    // A final empty read; the iterator throws NoSuchElementException if the service reads past
    // these twelve.
    pages.add(List.of());
    Iterator<List<Context>> nextPage = pages.iterator();
    when(settingService.getContextsByTypeAndScopeAndSettingName(Context.USER.getName(),
                                                                HIDDEN_APPLICATIONS_SCOPE.getName(),
                                                                HIDDEN_APPLICATIONS_SCOPE.getId(),
                                                                KEY,
                                                                0,
                                                                100)).thenAnswer(invocation -> nextPage.next());

    hiddenApplicationService.clearHiddenChoices(TYPE, NAME);

    verify(settingService).remove(Context.USER.id("user1000"), HIDDEN_APPLICATIONS_SCOPE, KEY);
    // 10 × 100 + 1 = 1001 removals, so clearing is not capped at ten reads.
    verify(settingService, times(1001)).remove(any(Context.class), eq(HIDDEN_APPLICATIONS_SCOPE), eq(KEY));
  }

  /**
   * The 10000 ms timeout fails the test instead of letting a clearing loop that never ends hang
   * the build.
   */
  @Test(timeout = 10000)
  public void clearHiddenChoicesStopsWhenThePassReadsOnlyClearedUsers() {
    // The storage keeps returning the same users: a read that clears nobody new
    // ends the clearing.
    List<Context> page = IntStream.range(0, 100)
                                  .mapToObj(i -> Context.USER.id("user" + i))
                                  .toList();
    // Every read returns the same 100 users, as storage that failed to drop them would.
    when(settingService.getContextsByTypeAndScopeAndSettingName(Context.USER.getName(),
                                                                HIDDEN_APPLICATIONS_SCOPE.getName(),
                                                                HIDDEN_APPLICATIONS_SCOPE.getId(),
                                                                KEY,
                                                                0,
                                                                100)).thenReturn(page);

    hiddenApplicationService.clearHiddenChoices(TYPE, NAME);

    // The first read clears 100 users; the second finds only those already cleared and ends the
    // loop after two reads.
    verify(settingService, times(100)).remove(any(Context.class), eq(HIDDEN_APPLICATIONS_SCOPE), eq(KEY));
    verify(settingService, times(2)).getContextsByTypeAndScopeAndSettingName(anyString(),
                                                                             anyString(),
                                                                             anyString(),
                                                                             anyString(),
                                                                             eq(0),
                                                                             eq(100));
  }

  @Test
  public void copyHiddenChoicesHidesTheCopyForEveryUserWhoHidTheSourcePageAfterPage() {
    String copyName = "copy";
    String copyKey = TYPE + ":" + copyName;
    List<Context> firstPage = IntStream.range(0, 100)
                                       .mapToObj(i -> Context.USER.id("user" + i))
                                       .toList();
    List<Context> secondPage = List.of(Context.USER.id("last"));

    // Copying removes nothing, so the source's results do not shrink and the reads advance: offset
    // 0, then offset 100.
    when(settingService.getContextsByTypeAndScopeAndSettingName(Context.USER.getName(),
                                                                HIDDEN_APPLICATIONS_SCOPE.getName(),
                                                                HIDDEN_APPLICATIONS_SCOPE.getId(),
                                                                KEY,
                                                                0,
                                                                100)).thenReturn(firstPage);
    // Reads at offset 200 are not stubbed and get Mockito's empty list, which ends the copy.
    when(settingService.getContextsByTypeAndScopeAndSettingName(Context.USER.getName(),
                                                                HIDDEN_APPLICATIONS_SCOPE.getName(),
                                                                HIDDEN_APPLICATIONS_SCOPE.getId(),
                                                                KEY,
                                                                100,
                                                                100)).thenReturn(secondPage);

    SettingValue<?> hiddenAt = SettingValue.create("123");
    // Every source user returns the same value instance, so the verifies below show the copy keeps
    // the original value rather than writing a new one.
    doReturn(hiddenAt).when(settingService).get(any(Context.class), eq(HIDDEN_APPLICATIONS_SCOPE), eq(KEY));

    hiddenApplicationService.copyHiddenChoices(TYPE, NAME, copyName);

    verify(settingService).set(Context.USER.id("user0"), HIDDEN_APPLICATIONS_SCOPE, copyKey, hiddenAt);
    verify(settingService).set(Context.USER.id("last"), HIDDEN_APPLICATIONS_SCOPE, copyKey, hiddenAt);
    // 100 + 1 users each get the copy key, and no source choice is removed.
    verify(settingService, times(101)).set(any(Context.class), eq(HIDDEN_APPLICATIONS_SCOPE), eq(copyKey), any());
    verify(settingService, never()).remove(any(Context.class), any(), anyString());
  }

  @Test
  public void copyHiddenChoicesOntoTheSameWindowChangesNothing() {
    // A target equal to the source, or a blank target, must touch no setting.
    hiddenApplicationService.copyHiddenChoices(TYPE, NAME, NAME);
    hiddenApplicationService.copyHiddenChoices(TYPE, NAME, " ");

    verifyNoInteractions(settingService);
  }

  @Test
  public void setHideAllowedStoresTheOptionOfTheWindow() {
    hiddenApplicationService.setHideAllowed(TYPE, NAME, true);

    // The option lives in the global context, not the user's.
    verify(settingService).set(eq(Context.GLOBAL), eq(HIDE_ALLOWED_SCOPE), eq(KEY), any());
    // The mock keeps nothing that set wrote, so get still returns null and the option reads as
    // off.
    assertFalse(hiddenApplicationService.isHideAllowed(TYPE, NAME));

    when(settingService.get(Context.GLOBAL, HIDE_ALLOWED_SCOPE, KEY)).thenAnswer(invocation -> SettingValue.create("true"));
    // A stored "true" reads as allowed.
    assertTrue(hiddenApplicationService.isHideAllowed(TYPE, NAME));
  }

  @Test
  public void setHideAllowedOffShowsTheWindowAgainToEveryUser() {
    // The hidden choices of the users are removed before the option itself.
    when(settingService.get(Context.GLOBAL, HIDE_ALLOWED_SCOPE, KEY)).thenAnswer(invocation -> SettingValue.create("true"));
    // A single user has the window hidden.
    when(settingService.getContextsByTypeAndScopeAndSettingName(Context.USER.getName(),
                                                                HIDDEN_APPLICATIONS_SCOPE.getName(),
                                                                HIDDEN_APPLICATIONS_SCOPE.getId(),
                                                                KEY,
                                                                0,
                                                                100)).thenReturn(List.of(Context.USER.id(USERNAME)));

    hiddenApplicationService.setHideAllowed(TYPE, NAME, false);

    InOrder inOrder = inOrder(settingService);
    // InOrder shows the users' choices are removed before the option itself.
    inOrder.verify(settingService).remove(Context.USER.id(USERNAME), HIDDEN_APPLICATIONS_SCOPE, KEY);
    inOrder.verify(settingService).remove(Context.GLOBAL, HIDE_ALLOWED_SCOPE, KEY);
  }

  @Test
  public void setHideAllowedOffOnAWindowThatNeverAllowedItChangesNothing() {
    // get is not stubbed, so the option was never on; turning it off neither lists users nor
    // removes anything.
    hiddenApplicationService.setHideAllowed(TYPE, NAME, false);

    verify(settingService, never()).remove(any(Context.class), any(), anyString());
    verify(settingService, never()).getContextsByTypeAndScopeAndSettingName(anyString(),
                                                                            anyString(),
                                                                            anyString(),
                                                                            anyString(),
                                                                            eq(0),
                                                                            eq(100));
  }

  @Test
  public void hiddenApplicationPluginIsResolvedAtEachCall() {
    // A plugin that appears only on the second lookup, serving the type "later".
    HiddenApplicationPlugin laterPlugin = mock(HiddenApplicationPlugin.class);
    when(laterPlugin.getApplicationType()).thenReturn("later");
    // The first stream holds only the "links" plugin, and later streams add laterPlugin.
    when(plugins.stream()).thenAnswer(invocation -> Stream.of(plugin))
                          .thenAnswer(invocation -> Stream.of(plugin, laterPlugin));

    // The first call still sees no "later" plugin.
    assertThrows(ObjectNotFoundException.class,
                 () -> hiddenApplicationService.hide("later", NAME, USERNAME));

    // The second call finds laterPlugin; its unstubbed getApplication returns null, so the window
    // is still not found.
    assertThrows(ObjectNotFoundException.class,
                 () -> hiddenApplicationService.hide("later", NAME, USERNAME));

    // Reaching laterPlugin shows that the plugins are looked up again on each call, not cached.
    verify(laterPlugin).getApplication(NAME, null);
  }

}
