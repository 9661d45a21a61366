/*
 * Stand-in for the platform's utilities: only the members that the social module calls.
 */
package org.welvelix.commons.utils;

import org.welvelix.container.ExoContainerContext;

/**
 * Utilities of the platform.
 */
public final class CommonsUtils {

  private CommonsUtils() {
  }

  /**
   * @return the component of this type in the current container, null when there is none
   */
  public static <T> T getService(Class<T> type) {
    return ExoContainerContext.getService(type);
  }

}
