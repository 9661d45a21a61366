/*
 * Stand-in for the portal's page: only the members that the social module calls.
 */
package org.welvelix.portal.config.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A page of a site: its title, and its layout as the container that it is.
 */
@Getter
@Setter
public class Page extends Container {

  private String title;

}
