/*
 * Maps identities to and from their IdentityEntity rows through the IdentityDAO, and copies
 * profile properties between a Profile and the entity's property map as stored text. Identities
 * read back carry no profile: loadProfile fills one by the identity's numeric id, and
 * updateProfile replaces the whole stored map.
 */
package org.welvelix.social.core.jpa.storage;

import io.melbetro.social.core.profileproperty.util.ProfilePropertyValueUtil;

import java.util.Map;

import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.jpa.storage.entity.IdentityEntity;
import org.welvelix.social.core.storage.api.IdentityStorage;

/**
 * The identities and their profiles in the database, through JPA. A profile property is stored as its text, a list
 * as its JSON, read back as a list.
 */
public class RDBMSIdentityStorageImpl implements IdentityStorage {

  private final IdentityDAO identityDAO;

  public RDBMSIdentityStorageImpl(IdentityDAO identityDAO) {
    this.identityDAO = identityDAO;
  }

  @Override
  public Identity findIdentity(String providerId, String remoteId) {
    // A row that isn't found reaches toIdentity as null, which gives null.
    return toIdentity(identityDAO.findByProviderAndRemoteId(providerId, remoteId));
  }

  @Override
  public Identity findIdentityById(String id) {
    // The id must be the decimal text of a long; a null or non-numeric id throws
    // NumberFormatException from Long.parseLong.
    return toIdentity(identityDAO.find(Long.parseLong(id)));
  }

  @Override
  public void saveIdentity(Identity identity) {
    IdentityEntity entity = new IdentityEntity();
    entity.setProviderId(identity.getProviderId());
    entity.setRemoteId(identity.getRemoteId());
    entity.setEnabled(identity.isEnable());
    entity.setDeleted(identity.isDeleted());
    // The passed identity only gets its id from the entity that create returns; the profile isn't
    // written here, updateProfile does that.
    identity.setId(String.valueOf(identityDAO.create(entity).getId()));
  }

  @Override
  public void updateIdentity(Identity identity) {
    // Only the enabled and deleted flags are copied, so the provider and remote ids stay as first
    // stored.
    IdentityEntity entity = identityDAO.find(Long.parseLong(identity.getId()));
    entity.setEnabled(identity.isEnable());
    entity.setDeleted(identity.isDeleted());
    identityDAO.update(entity);
  }

  @Override
  public Profile loadProfile(Profile profile) {
    IdentityEntity entity = identityDAO.find(Long.parseLong(profile.getIdentity().getId()));
    // Stored properties are added over those the profile already holds, so a property the profile
    // has but the store lacks is kept.
    entity.getProperties()
          .forEach((name, text) -> profile.setProperty(name, ProfilePropertyValueUtil.fromStoredText(text)));
    return profile;
  }

  @Override
  public void updateProfile(Profile profile) {
    IdentityEntity entity = identityDAO.find(Long.parseLong(profile.getIdentity().getId()));
    Map<String, String> properties = entity.getProperties();
    // Clearing first makes the stored map match the profile: a property removed from the profile,
    // or set to null, is dropped from the store.
    properties.clear();
    profile.getProperties().forEach((name, value) -> {
      if (value != null) {
        properties.put(name, ProfilePropertyValueUtil.toStoredText(value));
      }
    });
    identityDAO.update(entity);
  }

  private Identity toIdentity(IdentityEntity entity) {
    if (entity == null) {
      return null;
    }
    // The profile is left null until loadProfile fills a Profile for this identity.
    Identity identity = new Identity(entity.getProviderId(), entity.getRemoteId());
    identity.setId(String.valueOf(entity.getId()));
    identity.setEnable(entity.isEnabled());
    identity.setDeleted(entity.isDeleted());
    return identity;
  }

}
