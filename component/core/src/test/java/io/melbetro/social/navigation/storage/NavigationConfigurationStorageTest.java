/*
 * Tests the navigation configuration storage over a mocked setting service backed by one in-memory
 * map, with two storage instances standing for two nodes. Writes through one instance must be read
 * by the other. A returned configuration must be an independent copy. Stored text that parses to
 * null must give no configuration. The allow-user-home flag must default to true when nothing is
 * stored, the stored text parses to null, or the configuration has no sidebar.
 */
package io.melbetro.social.navigation.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.melbetro.portal.navigation.constant.SidebarMode;
import io.melbetro.portal.navigation.model.NavigationConfiguration;
import io.melbetro.portal.navigation.model.SidebarConfiguration;
import io.melbetro.portal.navigation.model.TopbarConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

public class NavigationConfigurationStorageTest {

  /**
   * Keyed by the context's text form plus the setting key, with the scope ignored; refilled from
   * empty for each test.
   */
  private final Map<String, SettingValue<?>> store = new HashMap<>();

  private SettingService        settingService;

  private NavigationConfigurationStorage nodeA;

  private NavigationConfigurationStorage nodeB;

  @Before
  public void setUp() {
    settingService = mock(SettingService.class);
    // A missing key returns null, which the storage treats as nothing stored.
    when(settingService.get(any(Context.class), any(Scope.class), any(String.class))).thenAnswer(invocation -> store.get(
                                                                                                                         invocation.getArgument(0).toString()
                                                                                                                             + invocation.getArgument(2)));
    // Writes to the same key the read stub builds, which is what lets the two nodes share values.
    doAnswer(invocation -> store.put(invocation.getArgument(0).toString()
        + invocation.getArgument(2),
                                    invocation.getArgument(3))).when(settingService)
                                                               .set(any(Context.class),
                                                                    any(Scope.class),
                                                                    any(String.class),
                                                                    any(SettingValue.class));

    // Both nodes are built after the stubs, so both use the same mocked service.
    nodeA = newNode();
    nodeB = newNode();
  }

  @Test
  public void configurationUpdatedOnOneNodeIsSeenByTheOtherNode() {
    // An empty store gives a null configuration, not an empty one.
    assertNull(nodeB.getConfiguration(null));

    nodeA.updateConfiguration(configuration(true));
    assertTrue(nodeB.getConfiguration(null).getSidebar().isAllowUserCustomHome());

    nodeA.updateConfiguration(configuration(false));
    assertFalse(nodeB.getConfiguration(null).getSidebar().isAllowUserCustomHome());
    // Node A also reads the latest write, not a value it held from before.
    assertFalse(nodeA.getConfiguration(null).getSidebar().isAllowUserCustomHome());
  }

  @Test
  public void unchangedStoredValueIsReturnedAsIndependentCopies() {
    // Changing a returned configuration must not affect later reads
    nodeA.updateConfiguration(configuration(true));

    NavigationConfiguration first = nodeB.getConfiguration(null);
    // Mutates only the object returned to this caller.
    first.getSidebar().setAllowUserCustomHome(false);

    // A fresh read still shows true, so the earlier change stayed in the returned copy.
    assertEquals(Boolean.TRUE, nodeB.getConfiguration(null).getSidebar().isAllowUserCustomHome());
  }

  @Test
  public void storedValueParsedToNullFallsBackToDefaults() {
    // Writes the text "null" directly under the context and key the storage reads, skipping
    // updateConfiguration.
    settingService.set(Context.GLOBAL.id("NavigationConfiguration"),
                       Scope.APPLICATION.id("NavigationConfiguration"),
                       "configuration",
                       SettingValue.create("null"));

    assertNull(nodeA.getConfiguration(null));
    // When nothing usable is stored, the flag falls back to true.
    assertTrue(nodeA.isAllowUserHome(null));
  }

  @Test
  public void allowUserHomeIsReadFromTheStoredConfigurationOfAnyNode() {
    // With nothing stored, the flag reads true.
    assertTrue(nodeB.isAllowUserHome(null)); // default

    nodeA.updateConfiguration(configuration(false));
    assertFalse(nodeB.isAllowUserHome(null));
  }

  @Test
  public void allowUserHomeWhenStoredConfigurationHasNoSidebar() {
    TopbarConfiguration topbar = new TopbarConfiguration();
    topbar.setApplications(new ArrayList<>());
    // Stores a configuration whose sidebar is null.
    nodeA.updateConfiguration(new NavigationConfiguration(topbar, null));

    // Without a sidebar there is no flag to read, so both nodes give the default true.
    assertTrue(nodeA.isAllowUserHome(null));
    assertTrue(nodeB.isAllowUserHome(null));
  }

  private NavigationConfigurationStorage newNode() {
    NavigationConfigurationStorage storage = new NavigationConfigurationStorage();
    // Injected by field name through reflection, so the storage's field must keep this name.
    ReflectionTestUtils.setField(storage, "settingService", settingService);
    return storage;
  }

  /**
   * Only allowUserCustomHome varies; the other fields get minimal values: one ICON mode and empty
   * lists.
   */
  private NavigationConfiguration configuration(boolean allowUserCustomHome) {
    TopbarConfiguration topbar = new TopbarConfiguration();
    topbar.setApplications(new ArrayList<>());
    SidebarConfiguration sidebar = new SidebarConfiguration();
    sidebar.setAllowUserCustomHome(allowUserCustomHome);
    sidebar.setDefaultMode(SidebarMode.ICON);
    sidebar.setAllowedModes(List.of(SidebarMode.ICON));
    sidebar.setItems(new ArrayList<>());
    return new NavigationConfiguration(topbar, sidebar);
  }
}
