/*
 * Serves the portal's navigation configuration through the storage component, which receives a
 * default built anew at each call and returns the stored configuration when there is one. A change
 * is written to the storage first and only then broadcast, so a listener that reads the
 * configuration again gets the new one.
 */
package io.melbetro.social.navigation.service;

import io.melbetro.portal.navigation.constant.SidebarMode;
import io.melbetro.portal.navigation.model.NavigationConfiguration;
import io.melbetro.portal.navigation.model.SidebarConfiguration;
import io.melbetro.portal.navigation.model.TopbarConfiguration;
import io.melbetro.portal.navigation.service.NavigationConfigurationService;
import io.melbetro.social.navigation.storage.NavigationConfigurationStorage;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import org.welvelix.services.listener.ListenerService;

/**
 * The navigation configuration of the portal, kept by {@link NavigationConfigurationStorage}; until one is
 * stored, the default one lets users choose their home page.
 */
@Service
public class NavigationConfigurationServiceImpl implements NavigationConfigurationService {

  /** Broadcast with the stored configuration as its data. */
  public static final String             CONFIGURATION_UPDATED_EVENT = "navigation.configuration.updated";

  @Autowired
  private NavigationConfigurationStorage navigationConfigurationStorage;

  @Autowired
  private ListenerService                listenerService;

  /**
   * Empty until set, so the default top bar then lists no applications.
   */
  private List<String>                   defaultTopbarApplications   = new ArrayList<>();

  @Override
  public NavigationConfiguration getConfiguration() {
    return navigationConfigurationStorage.getConfiguration(getDefaultConfiguration());
  }

  @Override
  public void updateConfiguration(NavigationConfiguration configuration) {
    navigationConfigurationStorage.updateConfiguration(configuration);
    // Runs only after the storage call returns, so a failed write sends no event.
    listenerService.broadcast(CONFIGURATION_UPDATED_EVENT, this, configuration);
  }

  @Override
  public boolean isAllowUserHome() {
    return navigationConfigurationStorage.isAllowUserHome(getDefaultConfiguration());
  }

  /**
   * Sets the ids of the applications of the default top bar.
   */
  public void setDefaultTopbarApplications(List<String> defaultTopbarApplications) {
    // The list is kept as given; each default copies it, so a caller that edits a default's top
    // bar leaves this list unchanged.
    this.defaultTopbarApplications = defaultTopbarApplications;
  }

  /**
   * A new object on every call, so a caller that changes a returned default never alters later
   * ones.
   */
  private NavigationConfiguration getDefaultConfiguration() {
    SidebarConfiguration sidebar = new SidebarConfiguration();
    sidebar.setAllowUserCustomHome(true);
    sidebar.setDefaultMode(SidebarMode.ICON);
    sidebar.setAllowedModes(List.of(SidebarMode.ICON));
    // A mutable empty list rather than an immutable one, so items can be added to the returned
    // default.
    sidebar.setItems(new ArrayList<>());
    return new NavigationConfiguration(new TopbarConfiguration(new ArrayList<>(defaultTopbarApplications)), sidebar);
  }

}
