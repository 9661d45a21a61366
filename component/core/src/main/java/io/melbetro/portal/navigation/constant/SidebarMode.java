package io.melbetro.portal.navigation.constant;

/**
 * How the sidebar of the portal is shown.
 */
public enum SidebarMode {
  /**
   * The only mode declared, so defaultMode and allowedModes can hold no other value.
   */
  ICON
}
