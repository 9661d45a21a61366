/*
 * Implements the translation service by handing each save to the storage, which replaces every
 * label the field had with those of the map. The storage is the only state held, and it is set
 * once by the constructor.
 */
package io.melbetro.social.translation.service;

import io.melbetro.social.translation.storage.TranslationStorage;

import java.util.Locale;
import java.util.Map;

/**
 * The translations of the {@link TranslationStorage}.
 */
public class TranslationServiceImpl implements TranslationService {

  private final TranslationStorage translationStorage;

  public TranslationServiceImpl(TranslationStorage translationStorage) {
    this.translationStorage = translationStorage;
  }

  @Override
  public void saveTranslationLabels(String objectType, String objectId, String fieldName, Map<Locale, String> labels) {
    // Audience 0 is everyone, creator 0 the platform
    translationStorage.saveTranslationLabels(objectType, objectId, fieldName, labels, 0, 0);
  }

}
