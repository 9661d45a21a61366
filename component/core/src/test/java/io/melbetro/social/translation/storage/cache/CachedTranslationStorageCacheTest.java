/*
 * Integration test that runs the container's TranslationStorage against the real metadata store.
 * It checks that each save or delete of labels shows on the next read of the affected field, even
 * after that field was read once. All tests share one activity object, and tearDown deletes its
 * labels so no test sees another's data. The labels helper fixes the object type and id, and save
 * also fixes the field "title".
 */
package io.melbetro.social.translation.storage.cache;

import static org.junit.Assert.assertThrows;

import io.melbetro.social.translation.storage.TranslationStorage;

import jakarta.persistence.EntityTransaction;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.social.metadata.MetadataService;
import org.welvelix.social.core.test.AbstractCoreTest;

/**
 * Exercises the cache-through coherence of {@link CachedTranslationStorage}:
 * after every translation label management operation the entry of the
 * impacted field (<code>objectType/objectId/field</code>) must not be served
 * stale, so the next read reflects the persisted state.
 */
public class CachedTranslationStorageCacheTest extends AbstractCoreTest {

  private static final String OBJECT_TYPE = "activity";

  private static final String OBJECT_ID   = "323";

  private TranslationStorage  translationStorage;

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Looked up from the container rather than built here, so the test uses the storage wired in
    // for real use.
    this.translationStorage = ExoContainerContext.getService(TranslationStorage.class);
  }

  @Override
  protected void tearDown() throws Exception {
    // Clears every field's labels on the shared object, so the next test starts from an empty
    // read.
    translationStorage.deleteTranslationLabels(OBJECT_TYPE, OBJECT_ID);
    super.tearDown();
  }

  public void testSavedLabelIsReadOnceTheFieldIsCached() {
    // The first read yields an empty map and may leave an entry for "title"; the saves below must
    // not be hidden by it.
    assertEquals(Map.of(), labels("title"));

    translationStorage.saveTranslationLabel(OBJECT_TYPE, OBJECT_ID, "title", Locale.FRENCH, "Titre", 0, 0);
    assertEquals("Titre", labels("title").get(Locale.FRENCH));

    // Overwrites the French label through the bulk method; reading "Intitulé" rather than "Titre"
    // shows the earlier read's result was not reused.
    translationStorage.saveTranslationLabels(OBJECT_TYPE, OBJECT_ID, "title", Map.of(Locale.FRENCH, "Intitulé"), 0, 0);
    assertEquals("Intitulé", labels("title").get(Locale.FRENCH));
  }

  public void testDeletedLabelIsNotReadOnceTheFieldIsCached() {
    translationStorage.saveTranslationLabels(OBJECT_TYPE,
                                             OBJECT_ID,
                                             "title",
                                             Map.of(Locale.FRENCH, "Titre", Locale.GERMAN, "Titel"),
                                             0,
                                             0);
    assertEquals(2, labels("title").size());// warms the per-field cache entry

    translationStorage.deleteTranslationLabel(OBJECT_TYPE, OBJECT_ID, "title", Locale.FRENCH);
    assertEquals(Map.of(Locale.GERMAN, "Titel"), labels("title"));
  }

  public void testDeletedLabelsOfEveryFieldAreNotReadOnceTheFieldsAreCached() {
    translationStorage.saveTranslationLabel(OBJECT_TYPE, OBJECT_ID, "title", Locale.FRENCH, "Titre", 0, 0);
    translationStorage.saveTranslationLabel(OBJECT_TYPE, OBJECT_ID, "summary", Locale.FRENCH, "Résumé", 0, 0);
    assertEquals(1, labels("title").size()); // warms both per-field entries
    assertEquals(1, labels("summary").size());

    // One call clears both fields, so neither per-field entry may keep serving its label.
    translationStorage.deleteTranslationLabels(OBJECT_TYPE, OBJECT_ID);
    assertEquals(Map.of(), labels("title"));
    assertEquals(Map.of(), labels("summary"));
  }

  /**
   * A refused label (null) leaves the stored labels as they were; in a caller's transaction that goes on, what
   * is read back is what that transaction stored.
   */
  public void testARefusedSaveLeavesTheStoredLabelsAndTheReadBackFollowsTheStore() {
    translationStorage.saveTranslationLabels(OBJECT_TYPE, OBJECT_ID, "title", Map.of(Locale.FRENCH, "Titre"), 0, 0);
    assertEquals(Map.of(Locale.FRENCH, "Titre"), labels("title"));
    Map<Locale, String> refused = new HashMap<>();
    refused.put(Locale.GERMAN, null);
    // Built on MetadataService alone, with no cache service; its reads are the reference the
    // cached reads are compared with.
    TranslationStorage store = new TranslationStorage(getService(MetadataService.class));

    // A null label makes the bulk save throw NullPointerException; the French label saved above
    // must survive in both reads.
    assertThrows(NullPointerException.class, () -> save(refused));
    assertEquals(Map.of(Locale.FRENCH, "Titre"), store.getTranslationLabels(OBJECT_TYPE, OBJECT_ID, "title"));
    assertEquals(Map.of(Locale.FRENCH, "Titre"), labels("title"));

    // The same refused save, now inside a transaction the test opens and commits, standing for a
    // caller that carries on after the failure.
    EntityTransaction callers = getService(EntityManagerService.class).getEntityManager().getTransaction();
    callers.begin();
    assertThrows(NullPointerException.class, () -> save(refused));
    callers.commit();
    // Compared with the direct read rather than a fixed map, so the cache must return whatever the
    // commit left stored.
    assertEquals(store.getTranslationLabels(OBJECT_TYPE, OBJECT_ID, "title"), labels("title"));
  }

  public void testALongLabelIsSavedAndReadBack() {
    // A 300-character label must come back whole.
    String label = "x".repeat(300);
    translationStorage.saveTranslationLabel(OBJECT_TYPE, OBJECT_ID, "description", Locale.FRENCH, label, 0, 0);
    assertEquals(label, labels("description").get(Locale.FRENCH));
  }

  private void save(Map<Locale, String> labels) {
    translationStorage.saveTranslationLabels(OBJECT_TYPE, OBJECT_ID, "title", labels, 0, 0);
  }

  /**
   * Reads every label of one field of the shared object, keyed by locale.
   */
  private Map<Locale, String> labels(String fieldName) {
    return translationStorage.getTranslationLabels(OBJECT_TYPE, OBJECT_ID, fieldName);
  }

}
