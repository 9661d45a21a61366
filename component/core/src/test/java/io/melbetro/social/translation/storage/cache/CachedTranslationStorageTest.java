/*
 * Unit test of CachedTranslationStorage with a mocked MetadataService and a mocked cache, checking
 * how each write evicts cached entries. setUp stubs the cache service to return the mock cache
 * under "social.translation" before building the storage, so evictions land on the mock. Each test
 * calls one write method, then verifies remove on the CacheKey of each affected field. It also
 * checks that select, which would sweep over entries, is never called.
 */
package io.melbetro.social.translation.storage.cache;

import io.melbetro.social.translation.model.TranslationField;
import io.melbetro.social.translation.storage.cache.model.CacheKey;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.welvelix.services.cache.CacheService;
import org.welvelix.services.cache.CachedObjectSelector;
import org.welvelix.services.cache.ExoCache;
import org.welvelix.social.metadata.MetadataService;
import org.welvelix.social.metadata.model.Metadata;
import org.welvelix.social.metadata.model.MetadataItem;
import org.welvelix.social.metadata.model.MetadataObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentMatchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CachedTranslationStorageTest {

  private static final String               OBJECT_TYPE = "activity";

  private static final String               OBJECT_ID   = "322";

  @Mock
  private MetadataService                   metadataService;

  @Mock
  private CacheService                      cacheService;

  @Mock
  private ExoCache<CacheKey, TranslationField> translationCache;

  private CachedTranslationStorage          translationStorage;

  @Before
  public void setUp() {
    // Stubbed before the storage is built, so its cache lookup by this name returns the mock.
    Mockito.when(cacheService.getCacheInstance("social.translation")).thenReturn(translationCache);
    this.translationStorage = new CachedTranslationStorage(metadataService, cacheService);
  }

  @Test
  public void testSaveTranslationLabelRemovesTheEntryOfTheField() throws Exception {
    translationStorage.saveTranslationLabel(OBJECT_TYPE, OBJECT_ID, "title", Locale.FRENCH, "Titre", 0, 0);

    // atLeastOnce, unlike the exact checks in the other tests, lets the single-label save evict
    // the field more than once.
    Mockito.verify(translationCache, Mockito.atLeastOnce()).remove(new CacheKey(OBJECT_TYPE, OBJECT_ID, "title"));
    Mockito.verify(translationCache, Mockito.never()).select(ArgumentMatchers.<CachedObjectSelector> any());
  }

  @Test
  public void testSaveTranslationLabelsRemovesTheEntryOfTheField() throws Exception { // NOSONAR
    translationStorage.saveTranslationLabels(OBJECT_TYPE, OBJECT_ID, "title", Map.of(Locale.FRENCH, "Titre"), 0, 0);

    Mockito.verify(translationCache).remove(new CacheKey(OBJECT_TYPE, OBJECT_ID, "title"));
    Mockito.verify(translationCache, Mockito.never()).select(ArgumentMatchers.<CachedObjectSelector> any());
  }

  @Test
  public void testDeleteTranslationLabelRemovesTheEntryOfTheField() throws Exception { // NOSONAR
    translationStorage.deleteTranslationLabel(OBJECT_TYPE, OBJECT_ID, "title", Locale.FRENCH);

    Mockito.verify(translationCache).remove(new CacheKey(OBJECT_TYPE, OBJECT_ID, "title"));
    Mockito.verify(translationCache, Mockito.never()).select(ArgumentMatchers.<CachedObjectSelector> any());
  }

  @Test
  public void testDeleteTranslationLabelsRemovesTheEntriesOfEveryField() throws Exception { // NOSONAR
    // The storage has to look up the object's translation items to learn which fields to evict;
    // these two items stand for "title" and "summary". The runner's strict stubbing fails the test
    // if the lookup is made with other arguments.
    Mockito.when(metadataService.getMetadataItemsByMetadataTypeAndObject(ArgumentMatchers.eq("translation"),
                                                                         ArgumentMatchers.eq(new MetadataObject(OBJECT_TYPE,
                                                                                                                OBJECT_ID))))
           .thenReturn(List.of(label("title"), label("summary")));

    translationStorage.deleteTranslationLabels(OBJECT_TYPE, OBJECT_ID);

    // The delete itself goes to MetadataService under the "translation" type; the object argument
    // is not checked.
    Mockito.verify(metadataService)
           .deleteMetadataItemsByMetadataTypeAndObject(ArgumentMatchers.eq("translation"),
                                                       ArgumentMatchers.<MetadataObject> any());
    Mockito.verify(translationCache).remove(new CacheKey(OBJECT_TYPE, OBJECT_ID, "title"));
    Mockito.verify(translationCache).remove(new CacheKey(OBJECT_TYPE, OBJECT_ID, "summary"));
    // Exactly two removals in all, so no key beyond the two fields is evicted.
    Mockito.verify(translationCache, Mockito.times(2)).remove(ArgumentMatchers.<Serializable> any());
    Mockito.verify(translationCache, Mockito.never()).select(ArgumentMatchers.<CachedObjectSelector> any());
  }

  /**
   * Builds a translation item whose metadata name is the field name. The expected CacheKeys in the
   * delete test match that name.
   */
  private MetadataItem label(String fieldName) {
    Metadata metadata = new Metadata();
    metadata.setName(fieldName);
    MetadataItem item = new MetadataItem();
    item.setMetadata(metadata);
    item.setProperties(Map.of("locale", "fr", "label", fieldName));
    return item;
  }

}
