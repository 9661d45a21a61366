/*
 * Stand-in for the portal's layout model: a container of a layout; only the members that the social module calls.
 */
package org.welvelix.portal.config.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * A part of a layout that holds other parts.
 */
@Getter
public class Container extends ModelObject {

  private final List<ModelObject> children = new ArrayList<>();

}
