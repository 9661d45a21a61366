package io.melbetro.portal.navigation.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The navigation of the portal: its top bar and its sidebar.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NavigationConfiguration {

  /**
   * Either part is null when built with the no-argument constructor.
   */
  private TopbarConfiguration  topbar;

  private SidebarConfiguration sidebar;

}
