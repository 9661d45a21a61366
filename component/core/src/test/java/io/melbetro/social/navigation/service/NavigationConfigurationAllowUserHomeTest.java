/*
 * Checks that the allow-user-home flag, as read through the navigation configuration service,
 * follows what any service instance last stored, and that the read does not copy the whole
 * configuration. A mocked setting service writes into and reads from one in-memory map, so two
 * service instances, each with its own storage, see the same stored values. The first test writes
 * through one instance and reads through the other. The second test swaps in a mocked storage to
 * check which storage method the read uses.
 */
package io.melbetro.social.navigation.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.portal.navigation.constant.SidebarMode;
import io.melbetro.portal.navigation.model.NavigationConfiguration;
import io.melbetro.portal.navigation.model.SidebarConfiguration;
import io.melbetro.portal.navigation.model.TopbarConfiguration;
import io.melbetro.social.navigation.storage.NavigationConfigurationStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.services.listener.ListenerService;
import org.junit.Before;
import org.junit.Test;

/**
 * Checks that the {@code allowUserCustomHome} flag changed through one
 * {@link NavigationConfigurationServiceImpl} instance is seen by another one
 * sharing the same settings.
 *
 * <p>A mocked {@link SettingService} backed by a map simulates a single shared
 * KV, and two independent storage instances over it simulate two nodes.
 */
public class NavigationConfigurationAllowUserHomeTest {

  /**
   * Keys are the context's text form followed by the setting key, and the scope is left out; JUnit
   * 4 makes a new test instance per test, so each test starts with an empty map.
   */
  private final Map<String, SettingValue<?>> store = new HashMap<>();

  private SettingService settingService;

  @Before
  public void setUp() {
    settingService = mock(SettingService.class);
    // Reads the entry under context text plus key (arguments 0 and 2), ignoring the scope; a
    // missing key yields null, as an empty store would.
    when(settingService.get(any(Context.class), any(Scope.class), any(String.class))).thenAnswer(invocation -> store.get(
                                                                                                                         invocation.getArgument(0).toString()
                                                                                                                             + invocation.getArgument(2)));
    // Stores argument 3 under the same key the read stub builds, so a value written by one storage
    // is found by the other.
    doAnswer(invocation -> store.put(invocation.getArgument(0).toString()
        + invocation.getArgument(2), invocation.getArgument(3))).when(settingService)
                                                                .set(any(Context.class),
                                                                     any(Scope.class),
                                                                     any(String.class),
                                                                     any(SettingValue.class));
  }

  @Test
  public void allowUserHomeChangedOnOneNodeIsSeenByTheOtherNode() { // NOSONAR
    NavigationConfigurationServiceImpl nodeA = newNode();
    NavigationConfigurationServiceImpl nodeB = newNode();

    // With nothing stored yet, the flag reads true.
    assertTrue(nodeB.isAllowUserHome()); // default

    // The listener service is a mock, so node B can only see this change by reading the shared map
    // again.
    nodeA.updateConfiguration(configuration(false));
    assertFalse(nodeB.isAllowUserHome());
    assertFalse(nodeA.isAllowUserHome());

    // Flipping the value back shows node B does not keep the false it read before.
    nodeA.updateConfiguration(configuration(true));
    assertTrue(nodeB.isAllowUserHome());
  }

  /**
   * Asserts the read path is `storage.isAllowUserHome()` (no-copy) and NOT
   * `storage.getConfiguration()` (full deep-copy).
   */
  @Test
  public void allowUserHomeIsReadWithoutCopyingTheConfiguration() {
    NavigationConfigurationStorage storageMock = mock(NavigationConfigurationStorage.class);
    // Returns false, the opposite of the default, so the false seen below can only come from this
    // mock.
    when(storageMock.isAllowUserHome(any())).thenReturn(false);

    NavigationConfigurationServiceImpl service = newNode();
    // Replaces the real storage that newNode wired in.
    org.springframework.test.util.ReflectionTestUtils.setField(service,
                                                               "navigationConfigurationStorage",
                                                               storageMock);

    assertFalse(service.isAllowUserHome());
    verify(storageMock).isAllowUserHome(any());
    verify(storageMock, never()).getConfiguration(any());
  }

  /**
   * Fields are set by reflection by name, so renaming them in the service or storage breaks this
   * helper.
   */
  private NavigationConfigurationServiceImpl newNode() {
    // Each node has its own storage instance but shares the SettingService
    // (= the KV)
    NavigationConfigurationStorage storage = new NavigationConfigurationStorage();
    org.springframework.test.util.ReflectionTestUtils.setField(storage, "settingService", settingService);

    NavigationConfigurationServiceImpl service = new NavigationConfigurationServiceImpl();
    org.springframework.test.util.ReflectionTestUtils.setField(service, "navigationConfigurationStorage", storage);
    org.springframework.test.util.ReflectionTestUtils.setField(service, "listenerService", mock(ListenerService.class));
    service.setDefaultTopbarApplications(new ArrayList<>());
    return service;
  }

  /**
   * Only allowUserCustomHome varies; every other part gets a minimal value: one ICON mode and
   * empty item and application lists.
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
