/*
 * Tests UserCardSettingService in a Spring context that holds only that service, with the setting
 * store, profile property lookup and ACL replaced by Mockito beans. setup makes only the admin an
 * administrator and registers profile properties that differ in type and flags, so each test can
 * name a property the service should accept or refuse. Each test calls a save method, then checks
 * which keys the mocked SettingService got through set or remove. Refusals are checked by
 * exception type, and for bad properties by the "userCard.invalidProperty" message.
 */
package io.melbetro.social.usercard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.common.ContainerTransactional;
import io.melbetro.social.usercard.model.UserCardSettings;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.junit4.SpringRunner;

@SpringBootTest(classes = { UserCardSettingService.class })
@RunWith(SpringRunner.class)
public class UserCardSettingServiceTest {

  private static final String      ADMIN      = "admin";

  private static final String      USER       = "john";

  // Every key is expected under this scope: the global scope name paired with "UserCardSettings",
  // matched with equals by assertSaved and the remove checks.
  private static final Scope       SCOPE      = new Scope(Scope.GLOBAL.getName(),
                                                          "UserCardSettings");

  @MockitoBean
  private SettingService           settingService;

  @MockitoBean
  private ProfilePropertyService   profilePropertyService;

  // Only ADMIN's identity is stubbed as an administrator, so USER gets Mockito's default of false,
  // and a null user name gets a null identity.
  @MockitoBean
  private UserACL                  userAcl;

  @Autowired
  private UserCardSettingService   userCardSettingService;

  @Before
  public void setup() {
    // Identities are mocks so that isAdministrator can be stubbed per identity object rather than
    // per user name.
    Identity adminAclIdentity = mock(Identity.class);
    Identity userAclIdentity = mock(Identity.class);
    when(userAcl.getUserIdentity(ADMIN)).thenReturn(adminAclIdentity);
    when(userAcl.getUserIdentity(USER)).thenReturn(userAclIdentity);
    when(userAcl.isAdministrator(adminAclIdentity)).thenReturn(true);

    // Arguments are name, type, multiValued and hasChildren; "call" and "email" types mark the
    // phone and email candidates, while skills, address, manager and untyped each carry one trait
    // the refusal test expects to be rejected.
    mockProperty("position", "text", false, false);
    mockProperty("team", "text", false, false);
    mockProperty("city", "text", false, false);
    mockProperty("workPhone", "call", false, false);
    mockProperty("workEmail", "email", false, false);
    mockProperty("skills", "text", true, false);
    mockProperty("address", "text", false, true);
    mockProperty("manager", "user", false, false);
    mockProperty("untyped", null, false, false);
  }

  @Test
  public void saveSettingsStoresEveryField() throws IllegalAccessException {
    userCardSettingService.saveSettingsInTransaction(
                                                    new UserCardSettings("position",
                                                                         "team",
                                                                         "city",
                                                                         "workPhone",
                                                                         "workEmail"),
                                                    ADMIN);

    // One write per field is expected, each under its own key, in constructor order: three card
    // fields, then phone, then email.
    assertSaved("UserCardFirstFieldSetting", "position");
    assertSaved("UserCardSecondFieldSetting", "team");
    assertSaved("UserCardThirdFieldSetting", "city");
    assertSaved("UserDisplayedPhonePropertySetting", "workPhone");
    assertSaved("UserDisplayedEmailPropertySetting", "workEmail");
  }

  @Test
  public void saveSettingsWithoutPhoneAndEmailRemovesThem() throws IllegalAccessException {
    userCardSettingService.saveSettingsInTransaction(new UserCardSettings("position", "team", "city", null, null),
                                                    ADMIN);

    // A null phone or email is expected to delete its key from the store.
    verify(settingService).remove(Context.GLOBAL, SCOPE, "UserDisplayedPhonePropertySetting");
    verify(settingService).remove(Context.GLOBAL, SCOPE, "UserDisplayedEmailPropertySetting");
  }

  @Test
  public void saveSettingsRefusesANonAdministrator() {
    // A user who is not an administrator and a null user name must both be refused with
    // IllegalAccessException.
    assertThrows(IllegalAccessException.class,
                 () -> userCardSettingService.saveSettingsInTransaction(new UserCardSettings("position", "team", "city", null, null),
                                                                       USER));
    assertThrows(IllegalAccessException.class,
                 () -> userCardSettingService.saveSettingsInTransaction(new UserCardSettings("position", "team", "city", null, null),
                                                                       null));
    // No set call may happen at all, so the rights check has to run before any write.
    verify(settingService, never()).set(any(), any(), anyString(), any());
  }

  @Test
  public void saveSettingsRefusesAPropertyThatCantBeDisplayed() {
    // A null settings object must fail with the same invalid-property error as a bad field.
    assertInvalid(null);
    assertInvalid(new UserCardSettings(null, "team", "city", null, null)); // missing first field
    assertInvalid(new UserCardSettings("unknown", "team", "city", null, null)); // unknown property
    assertInvalid(new UserCardSettings("position", "<script>", "city", null, null)); // invalid property name
    assertInvalid(new UserCardSettings("position", "team", "skills", null, null)); // multiValued property
    assertInvalid(new UserCardSettings("position", "team", "address", null, null)); // property with children
    assertInvalid(new UserCardSettings("manager", "team", "city", null, null)); // property of type user
    assertInvalid(new UserCardSettings("workPhone", "team", "city", null, null)); // phone property as first field
    assertInvalid(new UserCardSettings("position", "team", "city", "workEmail", null)); // email property in a phone field
    // Unlike the null phone in the earlier test, an empty string is not taken as "no phone".
    assertInvalid(new UserCardSettings("position", "team", "city", "", null)); // blank phone value
    assertInvalid(new UserCardSettings("position", "team", "city", null, "workPhone")); // phone property in an email field
    assertInvalid(new UserCardSettings("untyped", "team", "city", null, null)); // property without a type
    assertInvalid(new UserCardSettings("position", "team", "city", "untyped", null)); // untyped property in a phone field

    // None of the refused calls may write or remove anything, so validation must finish before the
    // first store call and one bad field leaves every key untouched.
    verify(settingService, never()).set(any(), any(), anyString(), any());
    verify(settingService, never()).remove(any(), any(), anyString());
  }

  @Test
  public void saveSettingsKeepsAStoredPropertyThatCantBeDisplayedAnymore() throws IllegalAccessException {
    // The stored phone key holds "deletedPhone", a name with no registered property, so its lookup
    // returns null; thenAnswer builds a fresh SettingValue on each get.
    when(settingService.get(Context.GLOBAL, SCOPE, "UserDisplayedPhonePropertySetting"))
                                                                                       .thenAnswer(invocation -> SettingValue.create("deletedPhone"));

    // The service is expected to accept a name it can't resolve when that name equals the value
    // already stored under the same key.
    userCardSettingService.saveSettingsInTransaction(new UserCardSettings("position", "team", "city", "deletedPhone", null),
                                                    ADMIN);
    assertSaved("UserDisplayedPhonePropertySetting", "deletedPhone");

    // But a new attempt to set it again fails
    assertInvalid(new UserCardSettings("position", "team", "city", null, "deletedPhone"));
  }

  @Test
  public void saveSettingsKeepsADefaultPropertyThatCantBeDisplayedAnymore() throws IllegalAccessException {
    // Overrides the setup stub so "team" resolves to null; nothing is stored for the second field,
    // so the test treats "team" as that field's default and expects it to be kept.
    when(profilePropertyService.getProfileSettingByName("team")).thenReturn(null);

    userCardSettingService.saveSettingsInTransaction(new UserCardSettings("position", "team", "city", "workPhone", null),
                                                    ADMIN);
    assertSaved("UserCardSecondFieldSetting", "team");
    assertSaved("UserDisplayedPhonePropertySetting", "workPhone");

    // But a new attempt to set it again fails
    assertInvalid(new UserCardSettings("team", "position", "city", null, null));

    // Once another value is stored for that field
    when(settingService.get(Context.GLOBAL, SCOPE, "UserCardSecondFieldSetting"))
                                                                                 .thenAnswer(invocation -> SettingValue.create("city"));

    // The removed property can't be set back
    assertInvalid(new UserCardSettings("position", "team", "city", null, null));
  }

  // Builds a real ProfilePropertySetting, not a mock, so the service reads the values set here
  // through real getters. Lookups for names never passed here return null.
  private void mockProperty(String name, String type, boolean multiValued, boolean hasChildren) {
    ProfilePropertySetting property = new ProfilePropertySetting();
    property.setPropertyName(name);
    property.setPropertyType(type);
    property.setMultiValued(multiValued);
    property.setHasChildProperties(hasChildren);
    when(profilePropertyService.getProfileSettingByName(name)).thenReturn(property);
  }

  // Matches on the SettingValue's getValue, so value must not be null. verify expects exactly one
  // call, so a key written twice fails.
  private void assertSaved(String key, String value) {
    verify(settingService).set(eq(Context.GLOBAL),
                               eq(SCOPE),
                               eq(key),
                               argThat(settingValue -> value.equals(settingValue.getValue())));
  }

  // Runs as ADMIN so that a rights refusal can't hide the validation error. All validation
  // failures share one message, so this can't tell which rule rejected the settings.
  private void assertInvalid(UserCardSettings settings) {
    IllegalArgumentException exception = assertThrows(IllegalArgumentException.class,
                                                      () -> userCardSettingService.saveSettingsInTransaction(settings,
                                                                                                            ADMIN));
    assertEquals("userCard.invalidProperty", exception.getMessage());
  }

  @Test
  public void saveSettingsIsDeclaredAtomic() throws NoSuchMethodException {
    // Looks up the public saveSettings(UserCardSettings, String), not saveSettingsInTransaction
    // used above; a change to that signature makes getMethod throw NoSuchMethodException.
    ContainerTransactional transactional = UserCardSettingService.class
                                                                      .getMethod("saveSettings",
                                                                                 UserCardSettings.class,
                                                                                 String.class)
                                                                      .getAnnotation(ContainerTransactional.class);
    assertNotNull(transactional);
    assertTrue(transactional.atomic());
  }

}
