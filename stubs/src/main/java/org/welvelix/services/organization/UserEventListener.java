/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

/**
 * A container component told of the users that the organization store saves.
 */
public abstract class UserEventListener {

  /**
   * Called once the user is stored, in the same transaction.
   */
  public void postSave(User user, boolean isNew) throws Exception { // NOSONAR a listener may fail with any cause
  }

  /**
   * Called once the user is enabled or disabled, in the same transaction.
   */
  public void postSetEnabled(User user) throws Exception { // NOSONAR
  }

  /**
   * Called once the user is removed, in the same transaction.
   */
  public void postDelete(User user) throws Exception { // NOSONAR
  }

}
