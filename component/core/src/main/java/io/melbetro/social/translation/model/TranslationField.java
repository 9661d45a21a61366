package io.melbetro.social.translation.model;

import java.util.Locale;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The translations of a field of an object: its label in each locale.
 */
@Data
@AllArgsConstructor
public class TranslationField {

  private String              objectType;

  private String              objectId;

  private String              fieldName;

  private Map<Locale, String> labels;

}
