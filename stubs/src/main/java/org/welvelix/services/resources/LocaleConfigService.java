/*
 * Stand-in for the platform's locale configuration: only the members that the social module calls.
 */
package org.welvelix.services.resources;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.welvelix.container.xml.InitParams;

/**
 * The locales that the portal offers: the language tags of the value parameter {@code locales}, separated by
 * white space.
 */
public class LocaleConfigService {

  private final Map<String, LocaleConfig> localeConfigs;

  public LocaleConfigService(InitParams params) {
    localeConfigs = Stream.of(params.getValueParam("locales").getValue().trim().split("\\s+"))
                          .collect(Collectors.toMap(Function.identity(),
                                                    tag -> new LocaleConfig(Locale.forLanguageTag(tag))));
  }

  /**
   * @return the locale of this language tag, null when the portal doesn't offer it
   */
  public LocaleConfig getLocaleConfig(String language) {
    return localeConfigs.get(language);
  }

}
