/*
 * Stand-in for the platform's declaration of the entities of its persistence unit.
 */
package org.welvelix.commons.persistence.impl;

import java.util.List;

import org.welvelix.container.xml.InitParams;

/**
 * Names, in its value parameter {@code classes} (separated by white space), entity classes of the one
 * persistence unit of {@link EntityManagerService}; each configuration adds its own.
 */
public class EntityClassesPlugin {

  private final List<String> classNames;

  public EntityClassesPlugin(InitParams params) {
    classNames = List.of(params.getValueParam("classes").getValue().trim().split("\\s+"));
  }

  public List<String> getClassNames() {
    return classNames;
  }

}
