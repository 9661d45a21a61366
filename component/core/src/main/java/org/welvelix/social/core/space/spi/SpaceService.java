package org.welvelix.social.core.space.spi;

import org.welvelix.social.core.space.model.Space;

/**
 * Gives the spaces.
 */
public interface SpaceService {

  /**
   * @return the space of this id, null when there is none
   */
  Space getSpaceById(String id);

}
