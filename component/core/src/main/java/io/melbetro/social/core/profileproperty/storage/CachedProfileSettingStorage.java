package io.melbetro.social.core.profileproperty.storage;

import io.melbetro.common.TransactionCallbacks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.welvelix.services.cache.CacheService;
import org.welvelix.services.cache.ExoCache;
import org.welvelix.social.core.jpa.storage.dao.jpa.ProfilePropertyOptionDAO;
import org.welvelix.social.core.jpa.storage.dao.jpa.ProfilePropertySettingDAO;
import org.welvelix.social.core.jpa.storage.entity.ProfilePropertySettingEntity;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.profileproperty.storage.ProfileSettingStorage;

/**
 * The {@link ProfileSettingStorage} with the settings cached by id ("social.profileSettings") and by name, a
 * name of no setting included ("social.profileSettingsByName"), and the ids of the ordered list
 * ("social.profileSettingsList"). The caches may be shared by the nodes of a cluster. A write removes what it
 * changes from them, at once and again once its transaction completes, since a node may read the store before
 * the commit: the setting's id, its old and new names and parents (whose child flag may change) and the list.
 * The listed settings of a form are never cached.
 */
public class CachedProfileSettingStorage extends ProfileSettingStorage {

  /**
   * The whole ordered list is one entry of the list cache, under this one key.
   */
  private static final String                               LIST_KEY   = "settings";

  /** The cached value of a name of no setting. */
  private static final ProfilePropertySetting               NO_SETTING = new ProfilePropertySetting();

  private final ExoCache<Long, ProfilePropertySetting>      settingCache;

  private final ExoCache<String, ProfilePropertySetting>    nameCache;

  private final ExoCache<String, ArrayList<Long>>           listCache;

  /** Counts the removals, so that a value read before one of them is not cached after it. */
  private final AtomicLong                                  removals   = new AtomicLong();

  @SuppressWarnings("unchecked")
  public CachedProfileSettingStorage(CacheService cacheService,
                                     ProfilePropertySettingDAO settingDAO,
                                     ProfilePropertyOptionDAO optionDAO) {
    super(settingDAO, optionDAO);
    this.settingCache = cacheService.getCacheInstance("social.profileSettings");
    this.nameCache = cacheService.getCacheInstance("social.profileSettingsByName");
    this.listCache = cacheService.getCacheInstance("social.profileSettingsList");
  }

  @Override
  public List<ProfilePropertySetting> getPropertySettings() {
    List<Long> ids = listCache.get(LIST_KEY);
    if (ids == null) {
      // Read before the store, so that a removal made while the store is read keeps the values
      // read from being cached.
      long removalsBefore = removals.get();
      List<ProfilePropertySetting> settings = super.getPropertySettings();
      // Each setting is cached by id as well, since a later call with the list cached reads the
      // settings by id.
      settings.forEach(setting -> putUnlessRemoved(settingCache, setting.getId(), setting, removalsBefore));
      // Copied into an ArrayList to fit the list cache's value type.
      putUnlessRemoved(listCache,
                       LIST_KEY,
                       new ArrayList<>(settings.stream().map(ProfilePropertySetting::getId).toList()),
                       removalsBefore);
      return settings;
    }
    // An id of a setting deleted since the list was cached has no setting
    return ids.stream().map(this::getProfileSettingById).filter(Objects::nonNull).toList();
  }

  @Override
  public ProfilePropertySetting getProfileSettingById(Long id) {
    // A null is never cached, so an unknown id reads the store at each call.
    return cached(settingCache, id, () -> super.getProfileSettingById(id));
  }

  @Override
  public ProfilePropertySetting findProfileSettingByName(String name) {
    // A name of no setting is cached as NO_SETTING, since a null would not be cached and the store
    // would be read again.
    ProfilePropertySetting setting = cached(nameCache,
                                            name,
                                            () -> Objects.requireNonNullElse(super.findProfileSettingByName(name),
                                                                             NO_SETTING));
    return setting == NO_SETTING ? null : setting;
  }

  @Override
  public ProfilePropertySetting saveProfilePropertySetting(ProfilePropertySetting setting, boolean isNew) {
    // Read before the write, whose entity may be this one
    ProfilePropertySettingEntity stored = isNew ? null : settingDAO.find(setting.getId());
    // The old name and parent are kept so that a rename or a move also removes the entries of the
    // old name and the old parent.
    String oldName = stored == null ? null : stored.getPropertyName();
    Long oldParentId = stored == null ? null : stored.getParentId();
    ProfilePropertySetting saved = super.saveProfilePropertySetting(setting, isNew);
    // Both parents are removed by id and by name, since the child flag of either may change; null
    // ids and names are skipped.
    remove(Arrays.asList(saved.getId(), saved.getParentId(), oldParentId),
           Arrays.asList(saved.getPropertyName(), oldName, nameOf(saved.getParentId()), nameOf(oldParentId)));
    return saved;
  }

  @Override
  public void deleteProfilePropertySetting(Long id) {
    // Read before the delete, after which the setting's name and parent can no longer be read.
    ProfilePropertySettingEntity stored = settingDAO.find(id);
    super.deleteProfilePropertySetting(id);
    // No stored setting of the id leaves the caches as they are.
    if (stored != null) {
      remove(Arrays.asList(id, stored.getParentId()),
             Arrays.asList(stored.getPropertyName(), nameOf(stored.getParentId())));
    }
  }

  @Override
  public boolean clearListingFlags(Long id) {
    boolean cleared = super.clearListingFlags(id);
    if (cleared) {
      // Only the setting's own id and name, and the list, are removed; its parent's entries are
      // kept.
      remove(List.of(id), List.of(settingDAO.find(id).getPropertyName()));
    }
    return cleared;
  }

  /**
   * Empties the caches.
   */
  public void clearCaches() {
    // Counted first, so that a read begun before the clear does not cache its value after it.
    removals.incrementAndGet();
    settingCache.clearCache();
    nameCache.clearCache();
    listCache.clearCache();
  }

  private <K extends Serializable, V> V cached(ExoCache<K, V> cache, K key, Supplier<V> loader) {
    V value = cache.get(key);
    if (value == null) {
      long removalsBefore = removals.get();
      value = loader.get();
      putUnlessRemoved(cache, key, value, removalsBefore);
    }
    return value;
  }

  /**
   * Caches the value read when no removal came since, and none between the check and the put.
   */
  private <K extends Serializable, V> void putUnlessRemoved(ExoCache<K, V> cache, K key, V value, long removalsBefore) {
    // Null values are never cached.
    if (value != null && removals.get() == removalsBefore) {
      cache.put(key, value);
      // A removal that ran between the check and the put may have come before the put; the key is
      // removed again so that the read value does not outlive it.
      if (removals.get() != removalsBefore) {
        cache.remove(key);
      }
    }
  }

  /**
   * @return the name of the stored setting of this id, null when there is none
   */
  private String nameOf(Long id) {
    // Read from the store, so the name is the stored one and not a cached one.
    ProfilePropertySettingEntity entity = id == null ? null : settingDAO.find(id);
    return entity == null ? null : entity.getPropertyName();
  }

  private void remove(List<Long> ids, List<String> names) {
    Runnable removal = () -> {
      // Counted before removing, so that a read still running does not put back a value removed
      // here.
      removals.incrementAndGet();
      ids.stream().filter(Objects::nonNull).forEach(settingCache::remove);
      names.stream().filter(Objects::nonNull).forEach(nameCache::remove);
      // Any write may change the list's members or order, so the list is always removed.
      listCache.remove(LIST_KEY);
    };
    removal.run();
    // The same removal runs again once the transaction completes, for reads made before the
    // commit.
    TransactionCallbacks.afterCompletion(removal);
  }

}
