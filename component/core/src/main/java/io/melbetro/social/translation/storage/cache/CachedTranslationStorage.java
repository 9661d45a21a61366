/*
 * Wraps the metadata-backed translation storage with a read-through cache holding the labels of
 * each field. A read that misses loads the labels from the parent, keeps them unmodifiable and
 * stores them under the object type, id and field name. Every write calls the parent first and
 * then evicts the key of each field it touched, so the next read goes back to the metadata.
 */
package io.melbetro.social.translation.storage.cache;

import io.melbetro.social.translation.model.TranslationField;
import io.melbetro.social.translation.storage.TranslationStorage;
import io.melbetro.social.translation.storage.cache.model.CacheKey;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.welvelix.services.cache.CacheService;
import org.welvelix.services.cache.ExoCache;
import org.welvelix.social.metadata.MetadataService;
import org.welvelix.social.metadata.model.MetadataItem;
import org.welvelix.social.metadata.model.MetadataObject;

/**
 * The {@link TranslationStorage} with the labels of each field cached under its {@link CacheKey}, in the cache
 * "social.translation". Every save and delete removes the entries of the fields it changes by their key, a refused
 * save too.
 */
public class CachedTranslationStorage extends TranslationStorage {

  private static final String                        CACHE_NAME = "social.translation";

  private final ExoCache<CacheKey, TranslationField> translationCache;

  /**
   * The cache service hands back an untyped instance, hence the unchecked cast to keys and
   * translation fields.
   */
  @SuppressWarnings("unchecked")
  public CachedTranslationStorage(MetadataService metadataService, CacheService cacheService) {
    super(metadataService);
    this.translationCache = cacheService.getCacheInstance(CACHE_NAME);
  }

  @Override
  public Map<Locale, String> getTranslationLabels(String objectType, String objectId, String fieldName) {
    CacheKey key = new CacheKey(objectType, objectId, fieldName);
    TranslationField field = translationCache.get(key);
    if (field == null) {
      // On a miss, the stored labels are copied into an unmodifiable map and cached; a field with
      // no label is cached as an empty map, so it is not read again until a change evicts it.
      field = new TranslationField(Map.copyOf(super.getTranslationLabels(objectType, objectId, fieldName)));
      translationCache.put(key, field);
    }
    // Callers get the cached map itself, which they can't modify, so the entry can't be altered
    // through them.
    return field.getLabels();
  }

  @Override
  public void saveTranslationLabel(String objectType, String objectId, String fieldName, Locale locale, // NOSONAR
                                   String label, long audienceId, long userIdentityId) {
    try {
      super.saveTranslationLabel(objectType, objectId, fieldName, locale, label, audienceId, userIdentityId);
    } finally {
      // Eviction sits in finally, so a save that fails after deleting the old label still drops
      // the entry and the next read sees the store.
      translationCache.remove(new CacheKey(objectType, objectId, fieldName));
    }
  }

  @Override
  public void saveTranslationLabels(String objectType, String objectId, String fieldName, // NOSONAR
                                    Map<Locale, String> labels, long audienceId, long userIdentityId) {
    try {
      super.saveTranslationLabels(objectType, objectId, fieldName, labels, audienceId, userIdentityId);
    } finally {
      // The same as for one label: a failed replacement still evicts the field, whatever the store
      // kept.
      translationCache.remove(new CacheKey(objectType, objectId, fieldName));
    }
  }

  @Override
  public void deleteTranslationLabel(String objectType, String objectId, String fieldName, Locale locale) {
    super.deleteTranslationLabel(objectType, objectId, fieldName, locale);
    // The entry is removed after the delete, so a read between the two steps caches the labels
    // that remain, not the deleted one.
    translationCache.remove(new CacheKey(objectType, objectId, fieldName));
  }

  @Override
  public void deleteTranslationLabels(String objectType, String objectId) {
    // The fields are known from the stored labels only, so they are read before these are deleted
    Set<String> fieldNames = new LinkedHashSet<>();
    MetadataObject object = new MetadataObject(objectType, objectId);
    for (MetadataItem item : metadataService.getMetadataItemsByMetadataTypeAndObject(TYPE, object)) {
      fieldNames.add(item.getMetadata().getName());
    }
    super.deleteTranslationLabels(objectType, objectId);
    // Only the fields that had stored labels are evicted; a cached empty entry for a field with no
    // label stays as it is, which still matches the store.
    fieldNames.forEach(fieldName -> translationCache.remove(new CacheKey(objectType, objectId, fieldName)));
  }

}
