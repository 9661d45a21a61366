/*
 * Stand-in for the platform's settings API: a value of a setting.
 */
package org.welvelix.commons.api.settings;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A value of a setting, kept as its text.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SettingValue<T> {

  private final T value;

  public static SettingValue<String> create(String value) {
    return new SettingValue<>(value);
  }

  public static SettingValue<Boolean> create(Boolean value) {
    return new SettingValue<>(value);
  }

}
