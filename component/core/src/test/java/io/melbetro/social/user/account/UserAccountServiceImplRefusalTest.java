/*
 * Checks that UserAccountServiceImpl.createUser rejects two bad accounts, one after the other. The
 * service is built by hand, and the container's organization and locale configuration services are
 * put into its private fields. The same account object is passed in each time, and each call must
 * throw an IllegalArgumentException with a coded message. The organization store is then searched
 * to confirm that no user of that name was stored.
 */
package io.melbetro.social.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import io.melbetro.social.AbstractSpringConfigurationTest;
import io.melbetro.web.security.service.UserAccountServiceImpl;

import java.util.Locale;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

import org.welvelix.portal.rest.UserAccount;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.resources.LocaleConfigService;

/**
 * The refusals that {@link UserAccountServiceImpl} makes before it stores anything.
 */
public class UserAccountServiceImplRefusalTest extends AbstractSpringConfigurationTest {

  @Test
  public void anUnofferedLanguageOrAnUnknownRoleIsRefusedAndNoAccountIsLeft() throws Exception {
    OrganizationService organizationService = getContainer().getComponentInstanceOfType(OrganizationService.class);
    UserAccountServiceImpl service = new UserAccountServiceImpl();
    // setField reaches the private fields by their names, so renaming one of them in the service
    // breaks this test when it runs, not when it compiles.
    ReflectionTestUtils.setField(service, "organizationService", organizationService);
    ReflectionTestUtils.setField(service,
                                 "localeConfigService",
                                 getContainer().getComponentInstanceOfType(LocaleConfigService.class));
    UserAccount account = new UserAccount();
    // The nanoTime suffix gives each run a new user name, so the closing null check cannot find a
    // user left by an earlier run in the same store.
    account.setUserName("refused" + System.nanoTime());
    account.setLanguage("xx");

    assertEquals("LANGUAGE:NOT_SUPPORTED",
                 assertThrows(IllegalArgumentException.class, () -> service.createUser(account, Locale.ENGLISH))
                                                                                                      .getMessage());
    // Setting "fr" gets the second call past the language check, so the role is what it fails on;
    // the expected ROLE:UNKNOWN message requires "fr" to be offered.
    account.setLanguage("fr");
    account.setRole("guest");
    assertEquals("ROLE:UNKNOWN",
                 assertThrows(IllegalArgumentException.class, () -> service.createUser(account, Locale.ENGLISH))
                                                                                                      .getMessage());
    // UserStatus.ANY does not limit the look-up to enabled users.
    assertNull(organizationService.getUserHandler().findUserByName(account.getUserName(), UserStatus.ANY));
  }

}
