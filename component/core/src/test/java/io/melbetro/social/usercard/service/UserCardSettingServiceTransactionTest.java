/*
 * Checks, against a real JPA setting store, that saveSettings keeps no key when one of its writes
 * fails. A Mockito mock passes every call through to JPASettingServiceImpl, except the third
 * field's write, which it sends with a null key. The service is built with new and its fields are
 * set by reflection. The call runs between the base class's end() and begin(), then the first two
 * keys are read straight from the store and must be absent.
 */
package io.melbetro.social.usercard.service;

import static org.junit.Assert.assertThrows;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.melbetro.social.usercard.model.UserCardSettings;

import org.welvelix.commons.api.event.EventManager;
import org.welvelix.commons.api.persistence.DataInitializer;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.commons.event.impl.EventManagerImpl;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.security.Identity;
import org.welvelix.settings.jpa.JPASettingServiceImpl;
import org.welvelix.settings.jpa.dao.SettingContextDAO;
import org.welvelix.settings.jpa.dao.SettingScopeDAO;
import org.welvelix.settings.jpa.dao.SettingsDAO;
import org.welvelix.social.core.test.AbstractCoreTest;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.springframework.test.util.ReflectionTestUtils;

public class UserCardSettingServiceTransactionTest extends AbstractCoreTest {

  private static final String ADMIN           = "admin";

  /**
   * Same scope the service's keys are expected under in the other test class.
   */
  private static final Scope  USER_CARD_SCOPE = new Scope(Scope.GLOBAL.getName(),
                                                          "UserCardSettings");

  public void testSaveSettingsStoresNoKeyWhenAWriteFails() throws Exception { // NOSONAR
    // The store is built from fresh DAOs plus the container's event manager and data initializer;
    // the cast matches the implementation type this constructor takes.
    JPASettingServiceImpl databaseSettings =
                                           new JPASettingServiceImpl(new SettingsDAO(),
                                                                     new SettingContextDAO(),
                                                                     new SettingScopeDAO(),
                                                                     (EventManagerImpl) getService(EventManager.class),
                                                                     getService(DataInitializer.class));

    // delegatesTo forwards each unstubbed call to the real store, so the first and second field
    // writes reach the database.
    SettingService failingSettingService = mock(SettingService.class, delegatesTo(databaseSettings));
    // The third field is written with a null key so that its write fails
    doAnswer(invocation -> {
               // Only the key is swapped for null; scope and the value (argument index 3) pass
               // through. The test expects the failure to come out of saveSettings as an
               // IllegalArgumentException.
               databaseSettings.set(Context.GLOBAL,
                                    USER_CARD_SCOPE,
                                    null,
                                    invocation.getArgument(3));
               // set returns void, so the Answer returns null.
               return null;
             }).when(failingSettingService)
                                            .set(any(Context.class),
                                                 any(Scope.class),
                                                 eq("UserCardThirdFieldSetting"),
                                                 any(SettingValue.class));

    // Only the admin identity is made an administrator, which is enough to pass the rights check
    // for ADMIN.
    UserACL userAcl = mock(UserACL.class);
    Identity adminAclIdentity = mock(Identity.class);
    when(userAcl.getUserIdentity(ADMIN)).thenReturn(adminAclIdentity);
    when(userAcl.isAdministrator(adminAclIdentity)).thenReturn(true);

    // Built with new, so nothing is injected. Each setField name must match a field in the
    // service, or ReflectionTestUtils throws.
    UserCardSettingService userCardSettingService = new UserCardSettingService();
    ReflectionTestUtils.setField(userCardSettingService, "settingService", failingSettingService);
    ReflectionTestUtils.setField(userCardSettingService, "userAcl", userAcl);
    // This unstubbed mock returns null for every name. The call relies on "position", "team" and
    // "city" being accepted as defaults with nothing stored; if they were refused, the exception
    // would come before any write.
    ReflectionTestUtils.setField(userCardSettingService,
                                 "profilePropertyService",
                                 mock(ProfilePropertyService.class));

    end();
    try {
      assertThrows(IllegalArgumentException.class,
                     () -> userCardSettingService.saveSettings(new UserCardSettings("position", "team", "city", null, null),
                                                               ADMIN));
    } finally {
      // begin() sits in finally so it runs even when assertThrows fails, before the reads below.
      begin();
    }

    // Reads through the real store, not the failing mock, so null here means the writes the mock
    // let through were not kept.
    assertNull(databaseSettings.get(Context.GLOBAL, USER_CARD_SCOPE, "UserCardFirstFieldSetting"));
    assertNull(databaseSettings.get(Context.GLOBAL, USER_CARD_SCOPE, "UserCardSecondFieldSetting"));
  }

}
