/*
 * Looks up identities in the identity storage and attaches their stored profile. For the
 * organization and group providers, a missing identity is fetched from the provider and saved with
 * its profile. A profile update is stored first. It then goes to the group synchronizer when the
 * profile lists a CONTACT update type, and then to the listeners when broadcast is asked. A
 * single-property update writes a freshly loaded profile and copies the value onto the identity's
 * own profile.
 */
package org.welvelix.social.core.manager;

import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.identity.provider.GroupIdentityProvider;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.profileproperty.ProfilePropertyGroupSynchronizer;
import org.welvelix.social.core.storage.api.IdentityStorage;

/**
 * The identities of the {@link IdentityStorage}. An identity of the organization or group provider is created at
 * its first request, from the user or group of the organization store. A contact update of a profile is followed
 * by the synchronization of its group-synchronized properties.
 */
public class IdentityManagerImpl implements IdentityManager {

  private final IdentityStorage                  identityStorage;

  private final OrganizationIdentityProvider     organizationIdentityProvider;

  private final GroupIdentityProvider            groupIdentityProvider;

  private final ListenerService                  listenerService;

  private final ProfilePropertyGroupSynchronizer groupSynchronizer;

  public IdentityManagerImpl(IdentityStorage identityStorage,
                             OrganizationIdentityProvider organizationIdentityProvider,
                             GroupIdentityProvider groupIdentityProvider,
                             ListenerService listenerService,
                             ProfilePropertyGroupSynchronizer groupSynchronizer) {
    this.identityStorage = identityStorage;
    this.organizationIdentityProvider = organizationIdentityProvider;
    this.groupIdentityProvider = groupIdentityProvider;
    this.listenerService = listenerService;
    this.groupSynchronizer = groupSynchronizer;
  }

  @Override
  public Identity getOrCreateIdentity(String providerId, String remoteId) {
    // A stored identity is returned at once, with its profile loaded again from storage on every
    // call.
    Identity identity = identityStorage.findIdentity(providerId, remoteId);
    if (identity != null) {
      return withProfile(identity);
    }
    // Only these two providers can create an identity. For any other provider id the identity
    // stays null, so nothing is saved and null is returned.
    if (OrganizationIdentityProvider.NAME.equals(providerId)) {
      identity = organizationIdentityProvider.getIdentityByRemoteId(remoteId);
    } else if (GroupIdentityProvider.NAME.equals(providerId)) {
      identity = groupIdentityProvider.getIdentityByRemoteId(remoteId);
    }
    if (identity != null) {
      // The identity is saved before its profile. The provider's own object is then returned
      // without a reload, so it carries the profile the provider built.
      identityStorage.saveIdentity(identity);
      identityStorage.updateProfile(identity.getProfile());
    }
    return identity;
  }

  @Override
  public Identity getOrCreateUserIdentity(String userName) {
    return getOrCreateIdentity(OrganizationIdentityProvider.NAME, userName);
  }

  @Override
  public Identity getOrCreateGroupIdentity(String groupId) {
    return getOrCreateIdentity(GroupIdentityProvider.NAME, groupId);
  }

  @Override
  public Identity getIdentity(String id) {
    Identity identity = identityStorage.findIdentityById(id);
    return identity == null ? null : withProfile(identity);
  }

  @Override
  public void updateProfile(Profile profile) {
    // A null modifier becomes the source of the broadcast event.
    updateProfile(profile, null, true);
  }

  @Override
  public void updateProfile(Profile profile, boolean broadcast) {
    updateProfile(profile, null, broadcast);
  }

  @Override
  public void updateProfile(Profile profile, String modifier, boolean broadcast) {
    identityStorage.updateProfile(profile);
    // Profiles without update types skip synchronization. The synchronizer only queues a task, so
    // group memberships may not have changed yet when this returns.
    if (profile.getListUpdateTypes() != null && profile.getListUpdateTypes().contains(Profile.UpdateType.CONTACT)) {
      groupSynchronizer.contactUpdated(profile);
    }
    if (broadcast) {
      listenerService.broadcast(PROFILE_UPDATED, modifier, profile);
    }
  }

  @Override
  public void updateProfileProperty(Identity identity, String name, String value) {
    // The stored profile is read again, so that what the identity carries from an earlier read is not written back
    Profile stored = identityStorage.loadProfile(new Profile(identity));
    // Only the named property changes on the freshly loaded copy. When the identity has no profile
    // loaded, only storage is updated.
    stored.setProperty(name, value);
    identityStorage.updateProfile(stored);
    if (identity.getProfile() != null) {
      identity.getProfile().setProperty(name, value);
    }
  }

  private Identity withProfile(Identity identity) {
    // An empty profile shell of the identity is filled by storage, and the identity is changed in
    // place and returned.
    identity.setProfile(identityStorage.loadProfile(new Profile(identity)));
    return identity;
  }

}
