/*
 * Stand-in for the portal's configuration of a site: only the members that the social module calls.
 */
package org.welvelix.portal.config.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A site of the portal: its name, and its label, either shown as it is or written {@code #{key}}, a key of the
 * site's navigation bundle.
 */
@Getter
@Setter
public class PortalConfig {

  private String name;

  private String label;

}
