package io.melbetro.portal.navigation.service;

import io.melbetro.portal.navigation.model.NavigationConfiguration;

/**
 * The navigation configuration of the portal, shared by all its nodes.
 */
public interface NavigationConfigurationService {

  /**
   * @return the stored configuration, else the default one
   */
  NavigationConfiguration getConfiguration();

  /**
   * Stores the configuration for all nodes; getConfiguration returns it from then on instead of
   * the default one.
   */
  void updateConfiguration(NavigationConfiguration configuration);

  /**
   * @return whether users may choose their home page
   */
  boolean isAllowUserHome();

}
