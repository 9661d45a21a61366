/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

/**
 * A container component, or a listener added to the handler, told of the memberships that the organization store saves and removes.
 */
public abstract class MembershipEventListener {

  /**
   * Called before the membership is stored: a failure leaves it unstored.
   */
  public void preSave(Membership membership, boolean isNew) throws Exception { // NOSONAR
  }

  /**
   * Called once the membership is stored, in the same transaction.
   */
  public void postSave(Membership membership, boolean isNew) throws Exception { // NOSONAR
  }

  /**
   * Called once the membership is removed, in the same transaction.
   */
  public void postDelete(Membership membership) throws Exception { // NOSONAR
  }

}
