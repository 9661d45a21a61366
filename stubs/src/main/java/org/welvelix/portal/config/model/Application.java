/*
 * Stand-in for the portal's layout model: an application window; only the members that the social module calls.
 */
package org.welvelix.portal.config.model;

import lombok.Getter;

/**
 * A window of an application in a layout; a widget keeps its content in the settings, under its setting name.
 */
@Getter
public class Application extends ModelObject {

  private String settingName;

}
