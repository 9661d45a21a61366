package io.melbetro.social.core.profileproperty.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.social.core.identity.service.AccountKindService;
import io.melbetro.social.core.profileproperty.constant.ProfileFormKind;
import io.melbetro.social.core.profileproperty.exception.ProfileFormFieldException;
import io.melbetro.social.core.profileproperty.model.ProfilePropertyValue;
import io.melbetro.social.core.profileproperty.util.ProfilePropertyValueUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.identity.model.Profile.UpdateType;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.model.ProfilePropertyOption;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.profileproperty.storage.ProfileSettingStorage;
import org.welvelix.social.core.storage.api.IdentityStorage;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Tests the profile form fields whitelist, its validation and its persistence.
 */
@RunWith(MockitoJUnitRunner.class)
public class ProfileFormFieldServiceTest {

  private static final ProfileFormKind ACCOUNT      = ProfileFormKind.ACCOUNT;

  private static final ProfileFormKind REGISTRATION = ProfileFormKind.REGISTRATION;

  private static final String          USERNAME     = "john";

  private static final String          MODIFIER     = "root";

  @Mock
  private ProfileSettingStorage        profileSettingStorage;

  @Mock
  private IdentityStorage              identityStorage;

  @Mock
  private IdentityManager              identityManager;

  @Mock
  private AccountKindService           accountKindService;

  private ProfileFormFieldService      service;

  private long                         lastId;

  @Before
  public void setUp() {
    service = new ProfileFormFieldService(profileSettingStorage,
                                          identityStorage,
                                          identityManager,
                                          accountKindService);
  }

  @Test
  public void testAcceptedSettingIsListedAndItsValueStoredAsText() {
    ProfilePropertySetting team = listed("team");
    givenListed(ACCOUNT, team);

    assertEquals(List.of(team), service.getSettings(ACCOUNT));
    assertEquals(Map.of("team", "Sales"), service.validate(List.of(single("team", "Sales")), ACCOUNT, true, null));
  }

  @Test
  public void testReservedNamesAreRefusedInAnyCase() {
    for (String name : List.of("Avatar", "Experiences", "skills", "Url", "EXTERNAL", "userName",
                               "Banner", "firstName", "LASTNAME", "Email", "fullname")) {
      givenListed(ACCOUNT, listed(name));
      assertNotListed(ACCOUNT, name);
    }
  }

  @Test
  public void testSubFieldIsRefused() {
    ProfilePropertySetting mobile = listed("mobile");
    mobile.setParentId(3L);
    givenListed(ACCOUNT, mobile);

    assertNotListed(ACCOUNT, "mobile");
  }

  @Test
  public void testSettingWithSubFieldsIsRefused() {
    ProfilePropertySetting phones = listed("phones");
    phones.setHasChildProperties(true);
    givenListed(REGISTRATION, phones);

    assertNotListed(REGISTRATION, "phones");
  }

  @Test
  public void testNameLongerThanItsColumnIsRefused() {
    givenListed(ACCOUNT, listed("a".repeat(201)));
    assertNotListed(ACCOUNT, "a".repeat(201));

    givenListed(ACCOUNT, listed("a".repeat(200)));
    assertEquals(1, service.validate(List.of(single("a".repeat(200), "x")), ACCOUNT, true, null).size());
  }

  @Test
  public void testInactiveNonEditableOrUnlistedSettingIsRefused() {
    ProfilePropertySetting inactive = listed("team");
    inactive.setActive(false);
    givenListed(ACCOUNT, inactive);
    assertNotListed(ACCOUNT, "team");

    ProfilePropertySetting nonEditable = listed("team");
    nonEditable.setEditable(false);
    givenListed(ACCOUNT, nonEditable);
    assertNotListed(ACCOUNT, "team");

    ProfilePropertySetting listedForRegistrationOnly = listed("team");
    listedForRegistrationOnly.setListedOnAccountForm(false);
    givenListed(ACCOUNT, listedForRegistrationOnly);
    assertNotListed(ACCOUNT, "team");

    ProfilePropertySetting listedForAccountOnly = listed("team");
    listedForAccountOnly.setListedOnRegistration(false);
    givenListed(REGISTRATION, listedForAccountOnly);
    assertNotListed(REGISTRATION, "team");
  }

  @Test
  public void testUserTypeIsRefusedOnRegistrationOnly() {
    ProfilePropertySetting manager = listed("manager");
    manager.setPropertyType("user");

    // Refused on the registration form
    givenListed(REGISTRATION, manager);
    assertNotListed(REGISTRATION, "manager");

    // but accepted on the account form
    givenListed(ACCOUNT, manager);
    assertEquals(Map.of("manager", "mary"),
                 service.validate(List.of(single("manager", "mary")), ACCOUNT, true, null));
  }

  @Test
  public void testUnknownOrNullNameIsRefused() {
    givenListed(ACCOUNT, listed("team"));

    assertRefused("profile.formField.notAllowed", "city",
                  () -> service.validate(List.of(single("city", "Paris")), ACCOUNT, false, null));
    assertRefused("profile.formField.notAllowed", null,
                  () -> service.validate(List.of(single(null, "Paris")), ACCOUNT, false, null));
  }

  @Test
  public void testNameIsRefusedBeforeAnyValueRule() {
    // the names are checked before any value rule
    givenListed(ACCOUNT, listed("team"));

    assertRefused("profile.formField.notAllowed", "city",
                  () -> service.validate(List.of(single("team", "a\u0000"), single("city", "Paris")),
                                         ACCOUNT, false, null));
  }

  @Test
  public void testSynchronizedNameLeavingNoRoomForAValueIsRefused() {
    // a synchronized name must leave room for a value within the bound of its group
    // id, an accented letter counting twice, & must not be cleaned to nothing
    String asciiName = "a".repeat(190);
    String accentedName = "é".repeat(95);
    for (String name : List.of(asciiName, accentedName, "\u00A0\u00A0", "\u0001")) {
      givenListed(ACCOUNT, synchronizedSetting(name));
      assertNotListed(ACCOUNT, name);
    }

    // but the same name is perfectly accepted on a plain field
    for (String name : List.of(asciiName, "\u00A0\u00A0")) {
      givenListed(ACCOUNT, listed(name));
      assertEquals(1, service.getSettings(ACCOUNT).size());
    }

    // 189 chars is accepted: the setting can be listed & its value saved
    String longestName = "a".repeat(189);
    givenListed(ACCOUNT, synchronizedSetting(longestName));
    assertEquals(Map.of(longestName, "x"),
                 service.validate(List.of(single(longestName, "x")), ACCOUNT, true, null));
  }

  @Test
  public void testNullAndBlankValuesAreDroppedAndIgnoredOnCreation() {
    givenListed(ACCOUNT, listed("team"), multiValued("phones"));

    // null entries and null values are dropped
    List<ProfilePropertyValue> values = new ArrayList<>();
    values.add(null);
    values.add(single("team", null));
    values.add(new ProfilePropertyValue("phones", null, null));
    assertTrue(service.validate(values, ACCOUNT, true, null).isEmpty());

    // on creation, null, empty or whitespace-only values are ignored
    values = List.of(single("team", " "),
                     multi("phones", Arrays.asList(null, "", "  ")));
    assertTrue(service.validate(values, ACCOUNT, true, null).isEmpty());

    // the nil and blank values of a multi field are ignored, but not the field itself
    Map<String, Object> profileValues = service.validate(List.of(multi("phones",
                                                                       Arrays.asList(null, "123", " "))),
                                                         ACCOUNT, true, null);
    assertEquals(List.of(Map.of("value", "123")), profileValues.get("phones"));
  }

  @Test
  public void testEmptyValueClearsOnEditionWithoutNull() {
    givenListed(ACCOUNT, listed("team"), multiValued("phones"));
    Profile stored = storedProfile(Map.of("team", "Sales", "phones", listOf("123")));

    Map<String, Object> profileValues =
                                      service.validate(List.of(single("team", ""), multi("phones", List.of())), ACCOUNT, false, stored);

    // on edition, an empty value clears the attribute, never as a null value
    assertEquals("", profileValues.get("team"));
    assertEquals(new ArrayList<>(), profileValues.get("phones"));
    assertTrue(profileValues.get("phones") instanceof ArrayList<?>);
  }

  @Test
  public void testValueInTheOtherShapeIsRefused() {
    givenListed(ACCOUNT, listed("team"), multiValued("phones"));

    // a single valued field takes a value, a multi field takes values
    assertRefused("profile.formField.invalidValue", "team",
                  () -> service.validate(List.of(new ProfilePropertyValue("team", null, List.of("Sales"))),
                                         ACCOUNT, false, null));
    assertRefused("profile.formField.invalidValue", "phones",
                  () -> service.validate(List.of(new ProfilePropertyValue("phones", "123", null)),
                                         ACCOUNT, false, null));
  }

  @Test
  public void testRequiredAttributeNeedsAValue() {
    ProfilePropertySetting requiredText = listed("team");
    requiredText.setRequired(true);
    ProfilePropertySetting requiredMulti = multiValued("phones");
    requiredMulti.setRequired(true);
    givenListed(ACCOUNT, requiredText, requiredMulti);

    assertRefused("profile.formField.required", "team",
                  () -> service.validate(List.of(single("team", " ")), ACCOUNT, false, null));
    assertRefused("profile.formField.required", "phones",
                  () -> service.validate(List.of(multi("phones", Arrays.asList("", null))),
                                         ACCOUNT, false, storedProfile(Map.of())));
    // required & not sent on creation
    assertRefused("profile.formField.required", "phones",
                  () -> service.validate(List.of(single("team", "Sales")), ACCOUNT, true, null));

    assertEquals(Map.of("team", "Sales"),
                 service.validate(List.of(single("team", "Sales")), ACCOUNT, false, null));
    assertEquals(2, service.validate(List.of(single("team", "Sales"), multi("phones", List.of("1"))),
                                    ACCOUNT, true, null).size());
  }

  @Test
  public void testRequiredAttributeNotSentIsSatisfiedByTheStoredProfile() {
    ProfilePropertySetting requiredText = listed("team");
    requiredText.setRequired(true);
    ProfilePropertySetting requiredMulti = multiValued("phones");
    requiredMulti.setRequired(true);
    givenListed(REGISTRATION, requiredText, requiredMulti);

    // the attributes that are not sent are satisfied by the stored values
    assertEquals(Map.of(),
                 service.validate(List.of(), REGISTRATION, true,
                                  storedProfile(Map.of("team", "Sales", "phones", listOf("1")))));
    assertEquals(Map.of(),
                 service.validate(null, REGISTRATION, true,
                                  storedProfile(Map.of("team", listOf("Sales"), "phones", "1,2"))));

    // a multi field not sent is satisfied by any non-blank stored value
    assertEquals(Map.of("team", "Sales"),
                 service.validate(List.of(single("team", "Sales")), REGISTRATION, true,
                                  storedProfile(Map.of("phones", listOf("", "1")))));
  }

  @Test
  public void testRequiredAttributeNotSentIsRefusedWhenTheStoredProfileHoldsNoValue() {
    ProfilePropertySetting requiredText = listed("team");
    requiredText.setRequired(true);
    ProfilePropertySetting optionalMulti = multiValued("phones");
    givenListed(REGISTRATION, requiredText, optionalMulti);

    // a blank, empty or non-text stored value does not satisfy a required attribute
    for (Object storedValue : Arrays.<Serializable> asList("", " ", listOf(), listOf("", " "), 12L)) {
      Profile stored = storedProfile(Map.of("team", storedValue));
      assertRefused("profile.formField.required", "team",
                    () -> service.validate(List.of(), REGISTRATION, true, stored));
    }

    // the stored value of another attribute does not satisfy it
    assertRefused("profile.formField.required", "team",
                  () -> service.validate(List.of(multi("phones", List.of("1"))), REGISTRATION, true,
                                         storedProfile(Map.of("phones", "2"))));
  }

  @Test
  public void testRequiredAttributeSentBlankIsRefusedWhateverTheStoredProfileHolds() {
    ProfilePropertySetting requiredText = listed("team");
    requiredText.setRequired(true);
    ProfilePropertySetting requiredMulti = multiValued("phones");
    requiredMulti.setRequired(true);
    givenListed(REGISTRATION, requiredText, requiredMulti);
    Profile stored = storedProfile(Map.of("team", "Sales", "phones", listOf("1")));

    assertRefused("profile.formField.required", "team",
                  () -> service.validate(List.of(single("team", " ")), REGISTRATION, true, stored));
    assertRefused("profile.formField.required", "phones",
                  () -> service.validate(List.of(multi("phones", List.of())), REGISTRATION, true, stored));
  }

  @Test
  public void testNotRequiredAttributeSentBlankClearsTheStoredValue() {
    givenListed(REGISTRATION, listed("team"), multiValued("phones"));
    Profile stored = storedProfile(Map.of("team", "Sales", "phones", listOf("1")));

    Map<String, Object> profileValues =
                                      service.validate(List.of(single("team", ""), multi("phones", List.of(" "))),
                                                       REGISTRATION, true, stored);

    assertEquals("", profileValues.get("team"));
    assertEquals(new ArrayList<>(), profileValues.get("phones"));
  }

  @Test
  public void testStoredValuesAreReadAsTheValidationReadsThem() {
    ProfilePropertySetting team = listed("team");
    ProfilePropertySetting phones = multiValued("phones");
    ProfilePropertySetting cities = multiValued("cities");
    ProfilePropertySetting city = listed("city");
    ProfilePropertySetting empty = listed("empty");
    ProfilePropertySetting count = listed("count");
    ProfilePropertySetting missing = listed("missing");

    Profile profile = storedProfile(Map.of("team",
                                           "Sales",
                                           "phones",
                                           "1,2",
                                           "cities",
                                           listOf("Paris", "", "Lyon"),
                                           "city",
                                           listOf("Tunis"),
                                           "empty",
                                           "",
                                           "count",
                                           12L,
                                           "unlisted",
                                           "secret"));

    Map<String, List<String>> storedValues = service.getStoredValues(List.of(team,
                                                                             phones,
                                                                             cities,
                                                                             city,
                                                                             empty,
                                                                             count,
                                                                             missing),
                                                                     profile);

    // a plain text value is its single value, a multi-valued text is split on commas,
    // a list is purged of its empty values, a blank, a number & an absent property
    // are not a stored value, & only the given settings are read
    assertEquals(Map.of("team", List.of("Sales"),
                        "phones", List.of("1", "2"),
                        "cities", List.of("Paris", "Lyon"),
                        "city", List.of("Tunis")),
                 storedValues);
    assertEquals(List.of("team", "phones", "cities", "city"), new ArrayList<>(storedValues.keySet()));

    assertTrue(service.getStoredValues(List.of(team), null).isEmpty());
  }

  @Test
  public void testDropdownValueIsStoredAsItsOptionId() {
    givenListed(REGISTRATION, dropdown("city", 123L, 7L));

    assertEquals(Map.of("city", "123"),
                 service.validate(List.of(single("city", "123")), REGISTRATION, true, null));
    assertEquals(Map.of("city", "123"),
                 service.validate(List.of(single("city", "0123")), REGISTRATION, true, null));
    assertEquals(Map.of("city", "123"),
                 service.validate(List.of(single("city", "\u0661\u0662\u0663")), REGISTRATION, true, null));
  }

  @Test
  public void testDropdownValueThatIsNoOptionIsRefused() {
    givenListed(REGISTRATION, dropdown("city", 123L));

    for (String value : List.of("Paris", "999", "99999999999999999999", "-123", "12.3")) {
      assertRefused("profile.formField.invalidOption", "city",
                    () -> service.validate(List.of(single("city", value)), REGISTRATION, true, null));
    }
  }

  @Test
  public void testDropdownLegacyValueIsKeptOnEditionOnly() {
    ProfilePropertySetting city = dropdown("city", 123L);
    city.setMultiValued(true);
    givenListed(ACCOUNT, city);
    Profile stored = storedProfile(Map.of("city", listOf("123", "Paris", "999")));

    // values already stored, even when they are no option, are kept on edition when
    // sent again
    Map<String, Object> profileValues =
                                      service.validate(List.of(multi("city", List.of("123", "Paris", "999"))), ACCOUNT, false, stored);
    assertEquals(listOf("123", "Paris", "999"), profileValues.get("city"));

    // a new value that is no option is refused on edition
    assertRefused("profile.formField.invalidOption", "city",
                  () -> service.validate(List.of(multi("city", List.of("123", "Lyon"))), ACCOUNT, false, stored));

    // on creation, only option values are accepted
    assertRefused("profile.formField.invalidOption", "city",
                  () -> service.validate(List.of(multi("city", List.of("123", "Paris"))), ACCOUNT, true, null));
  }

  @Test
  public void testStoredValueIsReadAsTheReadSideServesIt() {
    // stored values saved as a comma joined text or as a list are read as the read
    // side serves them
    ProfilePropertySetting cities = dropdown("cities", 1L);
    cities.setMultiValued(true);
    ProfilePropertySetting city = dropdown("city", 1L);
    ProfilePropertySetting team = listed("team");
    givenListed(ACCOUNT, cities, city, team);
    Profile stored = storedProfile(Map.of("cities", "a,b", "city", listOf("Paris"), "team", listOf("x")));

    // a multi-valued dropdown keeps its stored values when they are sent again
    assertEquals(Map.of("cities", listOf("a", "b")),
                 service.validate(List.of(multi("cities", List.of("a", "b"))), ACCOUNT, false, stored));

    // a single-valued dropdown keeps its stored value when it is sent again
    assertEquals(Map.of("city", "Paris"),
                 service.validate(List.of(single("city", "Paris")), ACCOUNT, false, stored));

    // an option value is always accepted
    assertEquals(Map.of("cities", listOf("1")),
                 service.validate(List.of(multi("cities", List.of("1"))), ACCOUNT, false, stored));

    // a plain text value is written as text whatever is stored
    assertEquals(Map.of("team", "Sales"),
                 service.validate(List.of(single("team", "Sales")), ACCOUNT, false, stored));
  }

  @Test
  public void testEmailValueMustPassBothRules() {
    ProfilePropertySetting email = listed("workEmail");
    email.setPropertyType("email");
    givenListed(ACCOUNT, email);

    // each of these values fails at least one of the two checks
    for (String value : List.of("élodie@example.com", "a\u0085b@ex.com", "a b@ex.com",
                                "a@ex.com\n", "a@ex")) {
      assertRefused("profile.formField.invalidEmail", "workEmail",
                    () -> service.validate(List.of(single("workEmail", value)), ACCOUNT, true, null));
    }

    // accepted by both checks
    for (String value : List.of("john.doe@mail.my-co.com", "a+tag@ex.com")) {
      assertEquals(Map.of("workEmail", value),
                   service.validate(List.of(single("workEmail", value)), ACCOUNT, true, null));
    }
  }

  @Test
  public void testAnEmailOfThousandsOfLabelsIsCheckedAndRefusedForItsSize() {
    ProfilePropertySetting email = listed("workEmail");
    email.setPropertyType("email");
    givenListed(ACCOUNT, email);

    // a value of thousands of labels passes the input check, & is refused for its
    // stored length
    String value = "a@" + "a.".repeat(5000) + "aa";
    assertTrue(ProfilePropertyValueUtil.matchesInputEmail(value));

    assertRefused("profile.formField.tooLong", "workEmail",
                  () -> service.validate(List.of(single("workEmail", value)), ACCOUNT, true, null));
  }

  @Test
  public void testEachEmailPatternMatchesTheWholeValue() {
    // each pattern must match the whole value: a trailing new line fails both
    assertTrue(ProfilePropertyValueUtil.matchesUtilsEmail("a@ex.com"));
    assertFalse(ProfilePropertyValueUtil.matchesUtilsEmail("a@ex.com\n"));

    assertTrue(ProfilePropertyValueUtil.matchesInputEmail("a@ex.com"));
    assertFalse(ProfilePropertyValueUtil.matchesInputEmail("a@ex.com\n"));
  }

  @Test
  public void testEmailRuleAppliesToSingleValuedEmailAttributesOnly() {
    ProfilePropertySetting multiEmail = multiValued("emails");
    multiEmail.setPropertyType("email");
    ProfilePropertySetting partialEmail = listed("contact");
    partialEmail.setPropertyType(null);
    givenListed(REGISTRATION, multiEmail, partialEmail);

    // out of the rule's scope, they are stored as they are sent
    assertEquals(2, service.validate(List.of(multi("emails", List.of("not an e-mail")),
                                             single("contact", "not an e-mail")),
                                     REGISTRATION, true, null).size());
  }

  @Test
  public void testStoredFormIsBoundedEscapesIncluded() {
    givenListed(ACCOUNT, listed("team"), multiValued("phones"));

    assertEquals(1, service.validate(List.of(single("team", "a".repeat(2000))), ACCOUNT, true, null).size());
    assertRefused("profile.formField.tooLong", "team",
                  () -> service.validate(List.of(single("team", "a".repeat(2001))), ACCOUNT, true, null));

    // the apostrophe is stored escaped: the length check runs on the form that is
    // written
    String fits = "a".repeat(1980) + "’";
    String exceeds = "a".repeat(1981) + "’";
    assertEquals(2000, ProfilePropertyValueUtil.storedLength(listOf(fits)));

    assertEquals(1, service.validate(List.of(multi("phones", List.of(fits))), ACCOUNT, true, null).size());
    assertRefused("profile.formField.tooLong", "phones",
                  () -> service.validate(List.of(multi("phones", List.of(exceeds))), ACCOUNT, true, null));
  }

  @Test
  public void testNulCharacterIsRefused() {
    givenListed(ACCOUNT, listed("team"), multiValued("phones"));

    assertRefused("profile.formField.invalidValue", "team",
                  () -> service.validate(List.of(single("team", "a\u0000b")), ACCOUNT, true, null));
    assertRefused("profile.formField.invalidValue", "phones",
                  () -> service.validate(List.of(multi("phones", List.of("1", "\u0000"))), ACCOUNT, true, null));
  }

  @Test
  public void testSingleValueThatWouldReadBackAsAListIsRefused() {
    givenListed(ACCOUNT, listed("team"), multiValued("phones"));

    for (String value : List.of("[]", "[{\"value\":\"a\"}]", "[{\"value\":\"\\u0000\"}]")) {
      assertRefused("profile.formField.invalidValue", "team",
                    () -> service.validate(List.of(single("team", value)), ACCOUNT, true, null));

      // written as a list, the same value reads back as it was sent
      assertEquals(Map.of("phones", listOf(value)),
                   service.validate(List.of(multi("phones", List.of(value))), ACCOUNT, true, null));
    }

    // a value that is not parsable as a JSON array is stored & read back as it is
    assertEquals(Map.of("team", "[Team A]"),
                 service.validate(List.of(single("team", "[Team A]")), ACCOUNT, true, null));
  }

  @Test
  public void testSynchronizedValueMakesAGroupIdOfAtMost200Characters() {
    givenListed(ACCOUNT, synchronizedSetting("team"));

    // the value of a synchronized field, once prefixed, makes a group id of at most
    // 200 characters
    assertEquals(1, service.validate(List.of(single("team", "a".repeat(186))), ACCOUNT, true, null).size());
    assertRefused("profile.formField.tooLong", "team",
                  () -> service.validate(List.of(single("team", "a".repeat(187))), ACCOUNT, true, null));

    // an accented letter counts as its 2 UTF-8 bytes
    assertEquals(1, service.validate(List.of(single("team", "é".repeat(93))), ACCOUNT, true, null).size());
    assertRefused("profile.formField.tooLong", "team",
                  () -> service.validate(List.of(single("team", "é".repeat(94))), ACCOUNT, true, null));

    // the bound is that of the synchronized property only: a plain field is bound by its
    // text column alone
    givenListed(ACCOUNT, listed("team"));
    assertEquals(1, service.validate(List.of(single("team", "a".repeat(187))), ACCOUNT, true, null).size());
  }

  @Test
  public void testSynchronizedValueIsBoundedStoredValuesIncluded() {
    ProfilePropertySetting team = synchronizedSetting("team");
    team.setMultiValued(true);
    givenListed(ACCOUNT, team);
    Profile stored = storedProfile(Map.of("team", listOf("a".repeat(187))));

    assertRefused("profile.formField.tooLong", "team",
                  () -> service.validate(List.of(multi("team", List.of("a".repeat(187)))), ACCOUNT, false, stored));
    assertRefused("profile.formField.tooLong", "team",
                  () -> service.validate(List.of(multi("team", List.of("a".repeat(187), "b"))), ACCOUNT, false, stored));
  }

  @Test
  public void testSynchronizedValueCleanedToNothingIsRefused() {
    for (String value : List.of("\u00A0", "\u00A0 ", "\u0001\t")) {
      givenListed(ACCOUNT, synchronizedSetting("team"));
      assertRefused("profile.formField.invalidValue", "team",
                    () -> service.validate(List.of(single("team", value)), ACCOUNT, true, null));

      givenListed(ACCOUNT, listed("team"));
      assertEquals(Map.of("team", value),
                   service.validate(List.of(single("team", value)), ACCOUNT, true, null));
    }
  }

  @Test
  public void testMultiValuedValueIsAnArrayListOfValueMaps() {
    givenListed(ACCOUNT, multiValued("phones"));

    Map<String, Object> profileValues = service.validate(List.of(multi("phones", List.of("1", "2"))), ACCOUNT, true, null);

    assertTrue(profileValues.get("phones") instanceof ArrayList<?>);
    assertEquals(List.of(Map.of("value", "1"), Map.of("value", "2")), profileValues.get("phones"));
  }

  @Test
  public void testSaveWritesTheProfileOnceWithTheContactEvent() throws Exception {
    Profile profile = givenIdentity(false, true, Map.of("team", "Sales"));

    service.save(USERNAME, Map.of("team", "Sales", "phones", listOf("1")), MODIFIER);

    assertEquals("Sales", profile.getProperty("team"));
    assertEquals(listOf("1"), profile.getProperty("phones"));
    assertEquals(List.of(UpdateType.CONTACT), profile.getListUpdateTypes());
    // the profile is written once, each attribute checked against the account kind
    verify(identityManager, times(1)).updateProfile(profile, MODIFIER, false);
    verify(accountKindService).checkPropertyUpdate(profile, "team", MODIFIER);
    verify(accountKindService).checkPropertyUpdate(profile, "phones", MODIFIER);
  }

  @Test
  public void testSaveRefusesAnAttributeTheAccountKindKeepsForAdministratorsAndWritesNothing() throws Exception {
    // an attribute refused by the account kind refuses the whole call
    Profile profile = givenIdentity(false, true, Map.of("team", "Sales"));
    doThrow(new IllegalAccessException("admin only")).when(accountKindService).checkPropertyUpdate(profile, "manager", MODIFIER);

    assertRefused("profile.formField.notAllowed", "manager",
                  () -> service.save(USERNAME, Map.of("team", "Support", "manager", USERNAME), MODIFIER));

    // one refused attribute writes nothing
    assertEquals("Sales", profile.getProperty("team"));
    assertEquals(null, profile.getProperty("manager"));
    verify(identityManager, never()).updateProfile(nullable(Profile.class), nullable(String.class), anyBoolean());
  }

  @Test
  public void testSaveOfADisabledAccountWrites() throws Exception {
    Profile profile = givenIdentity(false, false, Map.of());

    service.save(USERNAME, Map.of("team", "Sales"), MODIFIER);

    verify(identityManager, times(1)).updateProfile(profile, MODIFIER, false);
  }

  @Test
  public void testSaveWithNoAttributeWritesNothing() throws Exception {
    givenIdentity(false, true, Map.of());

    service.save(USERNAME, Map.of(), MODIFIER);

    verify(identityManager, never()).updateProfile(nullable(Profile.class), nullable(String.class), anyBoolean());
  }

  @Test
  public void testSaveOfAnUnknownOrDeletedUserIsNotFound() {
    assertThrows(ObjectNotFoundException.class, () -> service.save(USERNAME, Map.of("team", "Sales"), MODIFIER));

    givenIdentity(true, true, Map.of());
    assertThrows(ObjectNotFoundException.class, () -> service.save(USERNAME, Map.of("team", "Sales"), MODIFIER));

    verify(identityManager, never()).updateProfile(nullable(Profile.class), nullable(String.class), anyBoolean());
  }

  @Test
  public void testProfileIsReadWithoutCreatingAnIdentity() throws Exception {
    // the profile is read from the identity storage, never through
    // getOrCreateIdentity: an unknown or deleted user is not found
    assertThrows(ObjectNotFoundException.class, () -> service.getProfile(USERNAME));

    givenIdentity(true, true, Map.of());
    assertThrows(ObjectNotFoundException.class, () -> service.getProfile(USERNAME));

    // the profile of a disabled account is read too
    Profile profile = givenIdentity(false, false, Map.of("team", "Sales"));
    assertEquals(profile, service.getProfile(USERNAME));
    verify(identityManager, never()).getOrCreateIdentity(nullable(String.class), nullable(String.class));
  }

  private void assertNotListed(ProfileFormKind kind, String name) {
    assertTrue(service.getSettings(kind).isEmpty());
    assertRefused("profile.formField.notAllowed", name,
                  () -> service.validate(List.of(single(name, "x")), kind, false, null));
  }

  private void assertRefused(String code, String propertyName, ThrowingRunnable call) {
    ProfileFormFieldException exception = assertThrows(ProfileFormFieldException.class, call);
    assertEquals(code, exception.getMessage());
    assertEquals(propertyName, exception.getPropertyName());
  }

  private void givenListed(ProfileFormKind kind, ProfilePropertySetting... settings) {
    when(profileSettingStorage.getListedSettings(kind)).thenReturn(List.of(settings));
  }

  private Profile givenIdentity(boolean deleted, boolean enabled, Map<String, Object> properties) {
    Identity identity = new Identity(OrganizationIdentityProvider.NAME, USERNAME);
    identity.setDeleted(deleted);
    identity.setEnable(enabled);
    Profile profile = new Profile(identity);
    properties.forEach(profile::setProperty);
    identity.setProfile(profile);
    when(identityStorage.findIdentity(OrganizationIdentityProvider.NAME, USERNAME)).thenReturn(identity);
    return profile;
  }

  private Profile storedProfile(Map<String, Object> properties) {
    Profile profile = new Profile(new Identity(OrganizationIdentityProvider.NAME, USERNAME));
    properties.forEach(profile::setProperty);
    return profile;
  }

  private ProfilePropertySetting listed(String name) {
    ProfilePropertySetting setting = new ProfilePropertySetting();
    setting.setId(++lastId);
    setting.setPropertyName(name);
    setting.setPropertyType("text");
    setting.setActive(true);
    setting.setEditable(true);
    setting.setVisible(true);
    setting.setListedOnAccountForm(true);
    setting.setListedOnRegistration(true);
    setting.setPropertyOptions(Collections.emptyList());
    return setting;
  }

  private ProfilePropertySetting multiValued(String name) {
    ProfilePropertySetting setting = listed(name);
    setting.setMultiValued(true);
    return setting;
  }

  private ProfilePropertySetting synchronizedSetting(String name) {
    ProfilePropertySetting setting = listed(name);
    setting.setGroupSynchronized(true);
    return setting;
  }

  private ProfilePropertySetting dropdown(String name, Long... optionIds) {
    ProfilePropertySetting setting = listed(name);
    setting.setDropdownList(true);
    List<ProfilePropertyOption> options = new ArrayList<>();
    for (Long optionId : optionIds) {
      options.add(new ProfilePropertyOption(optionId, "Option " + optionId, setting.getId()));
    }
    setting.setPropertyOptions(options);
    return setting;
  }

  private ProfilePropertyValue single(String name, String value) {
    return new ProfilePropertyValue(name, value, null);
  }

  private ProfilePropertyValue multi(String name, List<String> values) {
    return new ProfilePropertyValue(name, null, values);
  }

  private ArrayList<Map<String, String>> listOf(String... values) {
    ArrayList<Map<String, String>> list = new ArrayList<>();
    for (String value : values) {
      list.add(Map.of("value", value));
    }
    return list;
  }
}
