/*
 * Answers a lookup of a space by id by handing it straight to the space storage given at
 * construction, with no check or caching of its own.
 */
package org.welvelix.social.core.space.impl;

import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;

/**
 * Gives the spaces as the space storage keeps them.
 */
public class SpaceServiceImpl implements SpaceService {

  private final SpaceStorage spaceStorage;

  public SpaceServiceImpl(SpaceStorage spaceStorage) {
    this.spaceStorage = spaceStorage;
  }

  @Override
  public Space getSpaceById(String id) {
    return spaceStorage.getSpaceById(id);
  }

}
