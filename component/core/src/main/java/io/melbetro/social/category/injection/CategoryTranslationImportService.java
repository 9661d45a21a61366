package io.melbetro.social.category.injection;

import static java.util.ResourceBundle.Control.FORMAT_PROPERTIES;

import io.melbetro.social.translation.service.TranslationService;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Saves the translations of imported categories from the label bundle locale/portlet/CategoryManagement of each language.
 */
@Service
public class CategoryTranslationImportService {

  private static final String                 BUNDLE      = "locale.portlet.CategoryManagement";

  /**
   * Only the candidates of the asked locale are searched, with no fallback to the default locale.
   */
  private static final ResourceBundle.Control NO_FALLBACK =
                                                          ResourceBundle.Control.getNoFallbackControl(FORMAT_PROPERTIES);

  @Autowired
  private TranslationService                  translationService;

  /**
   * Saves, as the labels of the field of the object, the labels that the keys name in the bundle of their
   * language.
   *
   * @param labelKeys the label keys by language
   */
  public void saveTranslationLabels(String objectType, long objectId, String fieldName, Map<String, String> labelKeys) {
    Map<Locale, String> labels = new HashMap<>();
    labelKeys.forEach((language, key) -> {
      // A tag such as fr or pt-BR. A key missing from its bundle throws MissingResourceException,
      // which stops the whole import.
      Locale locale = Locale.forLanguageTag(language);
      // Without fallback, so that a language is never given the labels of another one
      labels.put(locale, ResourceBundle.getBundle(BUNDLE, locale, NO_FALLBACK).getString(key));
    });
    // The object id is passed as text.
    translationService.saveTranslationLabels(objectType, String.valueOf(objectId), fieldName, labels);
  }

}
