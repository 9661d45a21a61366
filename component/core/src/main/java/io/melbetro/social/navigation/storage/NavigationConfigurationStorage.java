package io.melbetro.social.navigation.storage;

import io.melbetro.portal.navigation.model.NavigationConfiguration;
import io.melbetro.portal.navigation.model.SidebarConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;

import tools.jackson.databind.json.JsonMapper;

/**
 * Keeps the navigation configuration as JSON in the settings, which every node of the portal shares: each read
 * parses what is stored, so a node never serves a configuration that another one has changed since, and each
 * caller gets its own copy.
 */
@Component
public class NavigationConfigurationStorage {

  /**
   * The global context and application scope make one value that all nodes share.
   */
  private static final Context    CONTEXT = Context.GLOBAL.id("NavigationConfiguration");

  private static final Scope      SCOPE   = Scope.APPLICATION.id("NavigationConfiguration");

  private static final String     KEY     = "configuration";

  /**
   * Built once and shared; a built Jackson mapper can be used from several threads.
   */
  private static final JsonMapper MAPPER  = JsonMapper.builder().build();

  @Autowired
  private SettingService          settingService;

  /**
   * @return the stored configuration, else the default one
   */
  public NavigationConfiguration getConfiguration(NavigationConfiguration defaultConfiguration) {
    // Null when nothing has been stored yet.
    SettingValue<?> value = settingService.get(CONTEXT, SCOPE, KEY);
    // A stored JSON null reads as null, and then the default is returned.
    NavigationConfiguration stored = value == null ? null
                                                   : MAPPER.readValue(String.valueOf(value.getValue()),
                                                                      NavigationConfiguration.class);
    return stored == null ? defaultConfiguration : stored;
  }

  public void updateConfiguration(NavigationConfiguration configuration) {
    // Stored as JSON text, which the read above parses back.
    settingService.set(CONTEXT, SCOPE, KEY, SettingValue.create(MAPPER.writeValueAsString(configuration)));
  }

  /**
   * @return whether users may choose their home page: true unless the stored configuration, else the default
   *         one, has a sidebar that forbids it
   */
  public boolean isAllowUserHome(NavigationConfiguration defaultConfiguration) {
    NavigationConfiguration configuration = getConfiguration(defaultConfiguration);
    // The configuration is null only when the default passed in is null; then users may choose.
    SidebarConfiguration sidebar = configuration == null ? null : configuration.getSidebar();
    // A configuration without a sidebar lets users choose their home page.
    return sidebar == null || sidebar.isAllowUserCustomHome();
  }

}
