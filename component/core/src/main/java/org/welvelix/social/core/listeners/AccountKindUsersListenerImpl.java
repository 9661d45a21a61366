package org.welvelix.social.core.listeners;

import io.melbetro.social.core.identity.service.AccountKindService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.MembershipEventListener;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * Keeps the account kind of a user's profile in step with the user's memberships in the groups of the account
 * kind plugins. A removal clears only a kind that a plugin declares, never a value set otherwise.
 */
public class AccountKindUsersListenerImpl extends MembershipEventListener {

  private static final Log   LOG = LogFactory.getLog(AccountKindUsersListenerImpl.class);

  private AccountKindService accountKindService;

  private IdentityManager    identityManager;

  @Override
  public void postSave(Membership membership, boolean isNew) {
    update(membership);
  }

  @Override
  public void postDelete(Membership membership) {
    update(membership);
  }

  private void update(Membership membership) {
    // A group that no plugin declares can't change the kind, so its memberships are skipped before
    // any computing.
    if (getAccountKindService().getPluginByGroup(membership.getGroupId()) == null) {
      return;
    }
    String userName = membership.getUserName();
    String kind;
    try {
      // The field was set by getAccountKindService() above.
      kind = accountKindService.computeAccountKind(userName);
    } catch (RuntimeException e) {
      // The memberships can't be read: the kind stays as it is rather than being computed from nothing
      LOG.warn("The account kind of user " + userName + " can't be computed", e);
      return;
    }
    // A null identity leaves nothing to update.
    Identity identity = getIdentityManager().getOrCreateIdentity(OrganizationIdentityProvider.NAME, userName);
    if (identity == null) {
      return;
    }
    Profile profile = identity.getProfile();
    String current = identity.getAccountKind();
    // The profile is written only when the kind changes, so repeated events cause no update.
    if (kind != null && !kind.equals(current)) {
      profile.setProperty(Profile.ACCOUNT_KIND, kind);
      identityManager.updateProfile(profile);
    } else if (kind == null && current != null && accountKindService.getPluginByKind(current) != null) {
      profile.removeProperty(Profile.ACCOUNT_KIND);
      identityManager.updateProfile(profile);
    }
  }

  private AccountKindService getAccountKindService() {
    // Looked up on first use, not at construction.
    if (accountKindService == null) {
      accountKindService = CommonsUtils.getService(AccountKindService.class);
    }
    return accountKindService;
  }

  private IdentityManager getIdentityManager() {
    if (identityManager == null) {
      identityManager = CommonsUtils.getService(IdentityManager.class);
    }
    return identityManager;
  }

}
