package io.melbetro.social.core.profileproperty.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * The stored form of the profile property values: a text as it is, a list of values, each a map holding it under
 * "value", as its JSON; and the rules on the values that the forms send.
 */
public final class ProfilePropertyValueUtil {

  /** The length of the column of a stored value, in UTF-16 units. */
  public static final int         MAX_STORED_LENGTH = 2000;

  /** The group that the group-synchronized properties' groups are under. */
  public static final String      GROUP_ROOT        = "/profile";

  private static final JsonMapper JSON              = JsonMapper.builder().build();

  private static final Pattern    UTILS_EMAIL       = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

  /** The local part of an address that an e-mail input accepts; its domain is checked a label at a time. */
  private static final Pattern    INPUT_EMAIL_LOCAL = Pattern.compile("[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+");

  private static final Pattern    INPUT_EMAIL_LABEL = Pattern.compile("[a-zA-Z0-9](?:[a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?");

  private static final Pattern    NOT_IN_GROUP_NAME = Pattern.compile("[\\p{Z}\\p{Cc}]");

  private ProfilePropertyValueUtil() {
  }

  /**
   * @return the text that the value is stored as: a list as its JSON, where the apostrophes, straight and
   *         typographic, are escaped so that the stored text holds no quote character; any other value as its text
   */
  public static String toStoredText(Object value) {
    if (value instanceof List<?>) {
      return JSON.writeValueAsString(value).replace("'", "\\u0027").replace("\u2019", "\\u2019");
    }
    return String.valueOf(value);
  }

  /**
   * @return the value of a stored text: a list when it is a JSON array, else the text
   */
  public static Object fromStoredText(String text) {
    if (text.startsWith("[")) {
      try {
        return JSON.readValue(text, ArrayList.class);
      } catch (JacksonException e) {
        // A text that only starts like an array
      }
    }
    return text;
  }

  /**
   * @return the length of the stored text of the value
   */
  public static int storedLength(Object value) {
    return toStoredText(value).length();
  }

  /**
   * @return the values that the stored value holds: a text is its only value, or its values separated by commas
   *         when the property is multi-valued; a list its values; a blank value is none, and a value of another
   *         type holds none
   */
  public static List<String> readValues(Object stored, boolean multiValued) {
    List<String> values = new ArrayList<>();
    if (stored instanceof String text) {
      values.addAll(multiValued ? Arrays.asList(text.split(",")) : List.of(text));
    } else if (stored instanceof List<?> list) {
      for (Object item : list) {
        if (item instanceof Map<?, ?> map && map.get("value") instanceof String value) {
          values.add(value);
        }
      }
    }
    values.removeIf(String::isBlank);
    return values;
  }

  /**
   * @return the name of the value in a group id: without its spaces and control characters
   */
  public static String toGroupName(String value) {
    return NOT_IN_GROUP_NAME.matcher(value).replaceAll("");
  }

  /**
   * @return true when the whole value is an e-mail address of ASCII letters, digits and signs, with a domain of a
   *         top level
   */
  public static boolean matchesUtilsEmail(String value) {
    return UTILS_EMAIL.matcher(value).matches();
  }

  /**
   * @return true when the whole value is an address that an e-mail input accepts
   */
  public static boolean matchesInputEmail(String value) {
    int at = value.indexOf('@');
    return at > 0 && INPUT_EMAIL_LOCAL.matcher(value.substring(0, at)).matches()
        && Arrays.stream(value.substring(at + 1).split("\\.", -1))
                 .allMatch(label -> INPUT_EMAIL_LABEL.matcher(label).matches());
  }

}
