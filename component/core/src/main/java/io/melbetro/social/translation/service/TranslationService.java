package io.melbetro.social.translation.service;

import java.util.Locale;
import java.util.Map;

import org.welvelix.social.metadata.model.MetadataType;

/**
 * The translations of the fields of objects, kept as metadata of the type {@link #METADATA_TYPE}.
 */
public interface TranslationService {

  /**
   * Every label is an item of metadata of this type; TranslationStorage reads its name as TYPE.
   */
  MetadataType METADATA_TYPE = new MetadataType("translation");

  /**
   * Saves the labels of the field of the object, for everyone, as the platform: those of the map, and no other.
   */
  void saveTranslationLabels(String objectType, String objectId, String fieldName, Map<Locale, String> labels);

}
