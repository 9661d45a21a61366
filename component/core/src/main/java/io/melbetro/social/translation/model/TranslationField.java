package io.melbetro.social.translation.model;

import java.util.Locale;
import java.util.Map;

import lombok.Value;

/**
 * The translations of a field of an object: its label in each locale.
 */
@Value
public class TranslationField {

  /**
   * The cached instances hold an unmodifiable copy, made by CachedTranslationStorage.
   */
  Map<Locale, String> labels;

}
