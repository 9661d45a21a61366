package io.melbetro.social.translation.storage;

import io.melbetro.common.ContainerTransactional;
import io.melbetro.social.translation.service.TranslationService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.welvelix.social.metadata.MetadataService;
import org.welvelix.social.metadata.model.Metadata;
import org.welvelix.social.metadata.model.MetadataItem;
import org.welvelix.social.metadata.model.MetadataObject;

/**
 * Keeps the translations through the {@link MetadataService}: a label is an item of the translation metadata named
 * after its field, attached to its object, with the properties "locale" and "label".
 */
public class TranslationStorage {

  /**
   * The locale is stored as a language tag, written by Locale.toLanguageTag and read back by
   * Locale.forLanguageTag.
   */
  private static final String     LOCALE = "locale";

  private static final String     LABEL  = "label";

  /** The type name of the translation metadata. */
  protected static final String   TYPE   = TranslationService.METADATA_TYPE.getName();

  protected final MetadataService metadataService;

  public TranslationStorage(MetadataService metadataService) {
    this.metadataService = metadataService;
  }

  /**
   * @return the labels of the field of the object by locale, empty when it has none
   */
  public Map<Locale, String> getTranslationLabels(String objectType, String objectId, String fieldName) {
    Map<Locale, String> labels = new HashMap<>();
    for (MetadataItem item : getItems(objectType, objectId, fieldName)) {
      // When two items of the field hold the same locale, the one read last wins.
      labels.put(Locale.forLanguageTag(item.getProperties().get(LOCALE)), item.getProperties().get(LABEL));
    }
    return labels;
  }

  /**
   * Saves the label of the field of the object in the locale, in place of the one it had; a refused label leaves
   * the one it had.
   */
  @ContainerTransactional
  public void saveTranslationLabel(String objectType, String objectId, String fieldName, Locale locale, // NOSONAR
                                   String label, long audienceId, long userIdentityId) {
    // Deleting first keeps one item per locale. Both run in one transaction, which is what lets a
    // refused label leave the old one.
    deleteItems(objectType, objectId, fieldName, locale);
    createItem(objectType, objectId, fieldName, locale, label, audienceId, userIdentityId);
  }

  /**
   * Saves the labels of the field of the object: those of the map, and no other; a refused label leaves the
   * labels it had.
   */
  @ContainerTransactional
  public void saveTranslationLabels(String objectType, String objectId, String fieldName, // NOSONAR
                                    Map<Locale, String> labels, long audienceId, long userIdentityId) {
    // A null locale deletes the items of every locale, so a locale missing from the map loses its
    // label.
    deleteItems(objectType, objectId, fieldName, null);
    // The map must not be null. A null locale or label fails in createItem, and the transaction
    // undoes the delete.
    labels.forEach((locale, label) -> createItem(objectType, objectId, fieldName, locale, label, audienceId,
                                                 userIdentityId));
  }

  /**
   * Not transactional: it is a single delete.
   */
  public void deleteTranslationLabel(String objectType, String objectId, String fieldName, Locale locale) {
    deleteItems(objectType, objectId, fieldName, locale);
  }

  /**
   * Deletes the labels of every field of the object.
   */
  public void deleteTranslationLabels(String objectType, String objectId) {
    metadataService.deleteMetadataItemsByMetadataTypeAndObject(TYPE, new MetadataObject(objectType, objectId));
  }

  private List<MetadataItem> getItems(String objectType, String objectId, String fieldName) {
    // The field name is matched against the metadata name, so it must not be null.
    return metadataService.getMetadataItemsByMetadataTypeAndObject(TYPE, new MetadataObject(objectType, objectId))
                          .stream()
                          .filter(item -> fieldName.equals(item.getMetadata().getName()))
                          .toList();
  }

  /**
   * Deletes the labels of the field of the object in the locale, in every locale when it is null.
   */
  private void deleteItems(String objectType, String objectId, String fieldName, Locale locale) {
    for (MetadataItem item : getItems(objectType, objectId, fieldName)) {
      // Locales are compared by language tag: Locale.FRANCE matches "fr-FR" but not "fr".
      if (locale == null || locale.toLanguageTag().equals(item.getProperties().get(LOCALE))) {
        metadataService.deleteMetadataItem(item.getId());
      }
    }
  }

  private void createItem(String objectType, String objectId, String fieldName, Locale locale, String label, // NOSONAR
                          long audienceId, long userIdentityId) {
    // Map.of rejects a null label, and a null locale fails on toLanguageTag: either refuses the
    // label.
    metadataService.createMetadataItem(new MetadataObject(objectType, objectId),
                                       new Metadata(TYPE, fieldName, audienceId),
                                       Map.of(LOCALE, locale.toLanguageTag(), LABEL, label),
                                       userIdentityId);
  }

}
