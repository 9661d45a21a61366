/*
 * Spring test context that loads only OrganizationalChartSettingService, with mocked
 * SettingService, IdentityManager and UserACL, checking who may edit the chart settings and what
 * saveSettingsInTransaction writes or refuses. setup gives the admin user an ACL identity flagged
 * as administrator and leaves the other user's identity unflagged. Valid saves are checked by
 * verifying SettingService.set calls under the GLOBAL context and the application scope. Invalid
 * saves are checked by the IllegalArgumentException message and by verifying that nothing was
 * written. A center user is either the @connected@ marker or a numeric identity id resolved
 * through stubbed IdentityManager lookups.
 */
package io.melbetro.social.organizationalchart.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.manager.IdentityManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.junit4.SpringRunner;

@SpringBootTest(classes = {
    OrganizationalChartSettingService.class
})
@RunWith(SpringRunner.class)
public class OrganizationalChartSettingServiceTest {

  private static final String   ADMIN             = "admin";

  private static final String   USER              = "john";

  private static final String   APPLICATION_ID    = "125";

  // Expected scope: application id 125 is appended to the organizationalChart prefix, giving
  // organizationalChart125, which every set verification matches.
  private static final Scope    SCOPE             = Scope.APPLICATION.id("organizationalChart" + APPLICATION_ID);

  // Replaced by a Mockito mock in the context, so writes never persist and can only be observed
  // through verify.
  @MockitoBean
  private SettingService        settingService;

  @MockitoBean
  private IdentityManager       identityManager;

  @MockitoBean
  private UserACL               userAcl;

  @Autowired
  private OrganizationalChartSettingService organizationalChartSettingService;

  @Before
  public void setup() {
    Identity adminAclIdentity = mock(Identity.class);
    Identity userAclIdentity = mock(Identity.class);
    when(userAcl.getUserIdentity(ADMIN)).thenReturn(adminAclIdentity);
    when(userAcl.getUserIdentity(USER)).thenReturn(userAclIdentity);
    // Only the admin identity is stubbed as administrator; an unstubbed isAdministrator call on
    // the mock returns false, which the non-admin cases rely on.
    when(userAcl.isAdministrator(adminAclIdentity)).thenReturn(true);
  }

  @Test
  public void canEditOnlyForAdministrators() {
    assertTrue(organizationalChartSettingService.canEdit(ADMIN));
    assertFalse(organizationalChartSettingService.canEdit(USER));
    // Null and blank user names are expected to be refused as well, with no stubbing behind them.
    assertFalse(organizationalChartSettingService.canEdit(null));
    assertFalse(organizationalChartSettingService.canEdit(" "));
  }

  @Test
  public void saveSettingsRefusesANonAdministrator() {
    assertThrows(IllegalAccessException.class,
                 () -> organizationalChartSettingService.saveSettingsInTransaction(APPLICATION_ID, "@connected@", true, USER));
    // A refused caller must not reach storage: no set call at all, whatever the key.
    verify(settingService, never()).set(any(), any(), anyString(), any());
  }

  @Test
  public void saveSettingsStoresTheConnectedUserMarker() throws IllegalAccessException {
    organizationalChartSettingService.saveSettingsInTransaction(APPLICATION_ID, "@connected@", false, ADMIN);
    // SettingValue is matched on its stored value, so the marker is expected verbatim and the
    // boolean header flag in its string form.
    verify(settingService).set(eq(Context.GLOBAL), eq(SCOPE), eq("organizationalChartCenterUser"),
                               argThat(value -> "@connected@".equals(((SettingValue<?>) value).getValue())));
    verify(settingService).set(eq(Context.GLOBAL), eq(SCOPE), eq("organizationalChartHasHeaderTitle"),
                               argThat(value -> "false".equals(((SettingValue<?>) value).getValue())));
  }

  @Test
  public void saveSettingsStoresAnEnabledUserIdentity() throws IllegalAccessException {
    // An organization-provider identity that is enabled and not deleted is the accepted case for a
    // numeric center user.
    mockIdentity("12", "organization", true, false);
    organizationalChartSettingService.saveSettingsInTransaction(APPLICATION_ID, "12", true, ADMIN);
    verify(settingService).set(eq(Context.GLOBAL), eq(SCOPE), eq("organizationalChartCenterUser"),
                               argThat(value -> "12".equals(((SettingValue<?>) value).getValue())));
    verify(settingService).set(eq(Context.GLOBAL), eq(SCOPE), eq("organizationalChartHasHeaderTitle"),
                               argThat(value -> "true".equals(((SettingValue<?>) value).getValue())));
  }

  @Test
  public void saveSettingsWithoutCenterUserKeepsTheSavedOne() throws IllegalAccessException {
    organizationalChartSettingService.saveSettingsInTransaction(APPLICATION_ID, null, true, ADMIN);
    // A null center user skips the center-user write entirely while the header flag is still
    // saved, so a previously stored center user is left as it was.
    verify(settingService, never()).set(any(), any(), eq("organizationalChartCenterUser"), any());
    verify(settingService).set(eq(Context.GLOBAL), eq(SCOPE), eq("organizationalChartHasHeaderTitle"), any());
  }

  @Test
  public void saveSettingsRefusesAnInvalidApplicationId() {
    assertInvalid(null, "@connected@", "organizationalChart.invalidApplication");
    assertInvalid("", "@connected@", "organizationalChart.invalidApplication");
    // Expected rejections: a missing id, an empty id, an id already carrying the scope prefix, a
    // path-like value and a 19-digit number.
    assertInvalid("organizationalChart125", "@connected@", "organizationalChart.invalidApplication");
    assertInvalid("12/../3", "@connected@", "organizationalChart.invalidApplication");
    assertInvalid("1".repeat(19), "@connected@", "organizationalChart.invalidApplication");
    verify(settingService, never()).set(any(), any(), anyString(), any());
  }

  @Test
  public void saveSettingsRefusesAnInvalidCenterUser() {
    mockIdentity("20", "space", true, false);
    mockIdentity("21", "organization", false, false);
    mockIdentity("22", "organization", true, true);

    // Each case fails a different check: an empty value, a non-numeric user name, a value with
    // quotes and punctuation, id 19 with no stubbed identity so the mock returns null, a space
    // provider, a disabled identity and a deleted identity.
    assertInvalid(APPLICATION_ID, "", "organizationalChart.invalidCenterUser");
    assertInvalid(APPLICATION_ID, USER, "organizationalChart.invalidCenterUser");
    assertInvalid(APPLICATION_ID, "\"};alert(1);//", "organizationalChart.invalidCenterUser");
    assertInvalid(APPLICATION_ID, "19", "organizationalChart.invalidCenterUser");
    assertInvalid(APPLICATION_ID, "20", "organizationalChart.invalidCenterUser");
    assertInvalid(APPLICATION_ID, "21", "organizationalChart.invalidCenterUser");
    assertInvalid(APPLICATION_ID, "22", "organizationalChart.invalidCenterUser");
    verify(settingService, never()).set(any(), any(), anyString(), any());
  }

  @Test
  public void saveSettingsKeepsAStoredCenterUserDisabledSince() throws IllegalAccessException {
    mockIdentity("21", "organization", false, false);
    // The stored value for application 125 already names identity 21, so saving that same disabled
    // identity again is expected to succeed; thenAnswer builds a fresh SettingValue for each read.
    when(settingService.get(Context.GLOBAL, SCOPE, "organizationalChartCenterUser"))
                                                                                                     .thenAnswer(invocation -> SettingValue.create("21"));
    organizationalChartSettingService.saveSettingsInTransaction(APPLICATION_ID, "21", false, ADMIN);
    verify(settingService).set(eq(Context.GLOBAL), eq(SCOPE), eq("organizationalChartCenterUser"),
                               argThat(value -> "21".equals(((SettingValue<?>) value).getValue())));
    // For application 126 the scope differs from the stubbed one, so the unstubbed get returns
    // null and the disabled identity 21 is rejected.
    assertInvalid("126", "21", "organizationalChart.invalidCenterUser");
  }

  // Stubs IdentityManager.getIdentity for one id with a social identity whose provider, enabled
  // and deleted flags drive the center-user checks.
  private void mockIdentity(String id, String providerId, boolean enabled, boolean deleted) {
    org.welvelix.social.core.identity.model.Identity identity =
                                                                 new org.welvelix.social.core.identity.model.Identity(id);
    identity.setProviderId(providerId);
    identity.setEnable(enabled);
    identity.setDeleted(deleted);
    when(identityManager.getIdentity(id)).thenReturn(identity);
  }

  // Saves as the admin with the header flag on and asserts the exact message of the
  // IllegalArgumentException thrown.
  private void assertInvalid(String applicationId, String centerUser, String message) {
    IllegalArgumentException exception = assertThrows(IllegalArgumentException.class,
                                                      () -> organizationalChartSettingService.saveSettingsInTransaction(applicationId,
                                                                                                                        centerUser,
                                                                                                                        true,
                                                                                                                        ADMIN));
    assertEquals(message, exception.getMessage());
  }

  @Test
  public void saveSettingsIsDeclaredAtomic() throws NoSuchMethodException {
    // Looked up by reflection on saveSettings rather than on saveSettingsInTransaction, which the
    // other tests call, so the annotation is checked on that four-parameter signature.
    ContainerTransactional transactional = OrganizationalChartSettingService.class.getMethod("saveSettings",
                                                                                            String.class,
                                                                                            String.class,
                                                                                            boolean.class,
                                                                                            String.class)
                                                                                  .getAnnotation(ContainerTransactional.class);
    assertNotNull(transactional);
    // The atomic flag must be set, not just the annotation present.
    assertTrue(transactional.atomic());
  }
}
