/*
 * Stand-in for the platform's organization API: only the members that the social module calls.
 */
package org.welvelix.services.organization;

/**
 * A container component told of the memberships that the organization store saves and removes.
 */
public abstract class MembershipEventListener {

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
