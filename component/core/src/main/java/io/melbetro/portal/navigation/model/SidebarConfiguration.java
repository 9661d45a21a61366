package io.melbetro.portal.navigation.model;

import io.melbetro.portal.navigation.constant.SidebarMode;

import java.util.List;

import lombok.Data;

/**
 * The sidebar of the portal: whether users may choose their home page, its modes, and the ids of the items that
 * it shows, in their order.
 */
@Data
public class SidebarConfiguration {

  /**
   * Lombok names its getter isAllowUserCustomHome, as this field is a primitive boolean.
   */
  private boolean           allowUserCustomHome;

  private SidebarMode       defaultMode;

  private List<SidebarMode> allowedModes;

  private List<String>      items;

}
