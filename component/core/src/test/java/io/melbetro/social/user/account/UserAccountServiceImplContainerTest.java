package io.melbetro.social.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.melbetro.social.AbstractSpringConfigurationTest;
import io.melbetro.web.security.service.UserAccountServiceImpl;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.rest.UserAccount;
import org.welvelix.portal.rest.UserAccountCreationException;
import org.welvelix.portal.rest.UserAccountService;
import org.welvelix.portal.rest.UserAccountUpdateException;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.MembershipEventListener;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserProfile;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.resources.LocaleConfigService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.web.login.recovery.ChangePasswordConnector;
import org.welvelix.web.login.recovery.PasswordRecoveryService;
import org.junit.Before;
import org.junit.Test;

import lombok.SneakyThrows;

public class UserAccountServiceImplContainerTest extends AbstractSpringConfigurationTest {

  /**
   * Generated logins are "u" followed by 11 lowercase letters or digits, 12 characters in all, for
   * example "u3k9x0abc12z".
   */
  private static final Pattern   GENERATED_LOGIN = Pattern.compile("^u[a-z0-9]{11}$");

  private UserAccountService     userAccountService;

  private OrganizationService     organizationService;

  @Override
  @Before
  public void setUp() {
    super.setUp();
    this.organizationService = getContainer().getComponentInstanceOfType(OrganizationService.class);

    // Built by hand and filled by reflection: only the organization, ACL and locale services are
    // set here, so any other dependency field stays null.
    UserAccountServiceImpl service = new UserAccountServiceImpl();
    inject(service, OrganizationService.class, organizationService);
    inject(service, UserACL.class, getContainer().getComponentInstanceOfType(UserACL.class));
    inject(service,
           LocaleConfigService.class,
           getContainer().getComponentInstanceOfType(LocaleConfigService.class));
    this.userAccountService = service;
  }

  /**
   * Sets every field of the given type declared by {@link UserAccountServiceImpl}
   * (or by the target class when it is not a subclass of it).
   */
  @SneakyThrows
  private static void inject(Object target, Class<?> type, Object value) {
    // Walks up to UserAccountServiceImpl so that anonymous subclasses, such as the one in the
    // update test, get the fields declared on the real service. getDeclaredFields on the subclass
    // itself would find none of them.
    Class<?> owner = target.getClass();
    while (owner != null && !UserAccountServiceImpl.class.equals(owner)) {
      owner = owner.getSuperclass();
    }
    // If UserAccountServiceImpl is not an ancestor, owner ends as null and the target's own
    // declared fields are used.
    for (Field field : (owner == null ? target.getClass() : owner).getDeclaredFields()) {
      // Matches the exact declared type, so a field typed as a supertype or interface of the value
      // is not set. Every field of that exact type receives the same value.
      if (field.getType() == type) {
        field.setAccessible(true);
        field.set(target, value);
      }
    }
  }

  /**
   * Create an administrator with {@code role=ADMINISTRATOR}: the login is
   * generated, the account is enabled and created by {@code ui} with the
   * form's first name, the administrators group comes next to the users one,
   * the requested language is stored and the Identity is enabled.
   */
  @Test
  public void testCreateAdministratorWithGeneratedLoginAndLanguage() throws Exception {
    // Given
    UserAccount account = account(null, "ADMINISTRATOR", "fr", null);

    // When
    String userName = userAccountService.createUser(account, Locale.ENGLISH);

    // Then
    assertTrue(userName, GENERATED_LOGIN.matcher(userName).matches());

    User user = organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY);
    assertNotNull(user);
    assertTrue(user.isEnabled());
    assertEquals("ui", user.getCreationSource());
    assertEquals("Jane", user.getFirstName());

    assertTrue(holds(userName, "/platform/users", "member"));
    assertTrue(holds(userName, "/platform/administrators", "manager"));

    UserProfile profile = organizationService.getUserProfileHandler().findUserProfileByName(userName);
    assertNotNull(profile);
    assertEquals("fr", profile.getAttribute("user.language"));

    Identity identity = identityManager.getOrCreateUserIdentity(userName);
    assertNotNull(identity);
    assertTrue(identity.isEnable());
    assertFalse(identity.isDeleted());
  }

  /**
   * Create an external account without password: it joins the externals
   * group only, cannot authenticate with an empty password and its Identity
   * is external.
   */
  @Test
  public void testCreateExternalUserWithoutPassword() throws Exception {
    // Given
    String login = "ext" + System.nanoTime();
    UserAccount account = account(login, "external", null, null);

    // When
    String userName = userAccountService.createUser(account, Locale.ENGLISH);

    // Then
    assertTrue(holds(userName, "/platform/externals", "member"));
    assertFalse(holds(userName, "/platform/users", "member"));
    // An empty password must not authenticate an account created without one.
    assertFalse(organizationService.getUserHandler().authenticate(userName, ""));
    Identity identity = identityManager.getOrCreateUserIdentity(userName);
    assertNotNull(identity);
    assertTrue(identity.isExternal());
  }

  /**
   * Create an internal account with a password and leave it deactivated: the
   * user is disabled, still member of the users group and not found among the
   * enabled users.
   */
  @Test
  public void testCreateInternalUserWithPasswordDeactivated() throws Exception {
    // Given
    String login = "int" + System.nanoTime();
    UserAccount account = account(login, null, "en", "Str0ngPassw0rd");
    account.setEnabled(false);

    // When
    String userName = userAccountService.createUser(account, Locale.ENGLISH);

    // Then
    User user = organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY);
    assertNotNull(user);
    assertFalse(user.isEnabled());
    assertTrue(holds(userName, "/platform/users", "member"));
    // ENABLED status lookup hides the disabled user that the ANY lookup above still returns.
    assertNull(organizationService.getUserHandler().findUserByName(userName, UserStatus.ENABLED));
  }

  /**
   * A blank login is none given: one is generated.
   */
  @Test
  public void testABlankLoginIsGenerated() throws Exception {
    String userName = userAccountService.createUser(account("", null, null, null), Locale.ENGLISH);
    assertTrue(userName, GENERATED_LOGIN.matcher(userName).matches());
  }

  /**
   * The identity follows its user disabled, then enabled again, in the store; a new identity takes the user's
   * flag.
   */
  @Test
  public void testTheIdentityFollowsTheEnabledFlagOfItsUser() throws Exception {
    UserAccount account = account("off" + System.nanoTime(), null, null, null);
    account.setEnabled(false);
    String userName = userAccountService.createUser(account, Locale.ENGLISH);
    assertFalse(identityManager.getOrCreateUserIdentity(userName).isEnable());
    UserHandler userHandler = organizationService.getUserHandler();
    userHandler.setEnabled(userName, true, true);
    assertTrue(identityManager.getOrCreateUserIdentity(userName).isEnable());

    String quiet = "quiet" + System.nanoTime();
    userHandler.createUser(userHandler.createUserInstance(quiet), false);
    userHandler.setEnabled(quiet, false, false);
    assertFalse(identityManager.getOrCreateUserIdentity(quiet).isEnable());
  }

  /**
   * Create one login, then submit the same one again: the second creation is
   * rejected and the first account is left intact.
   */
  @Test
  public void testTheSameLoginIsCreatedOnce() throws Exception {
    // Given
    String userName = "twice" + System.nanoTime();
    userAccountService.createUser(account(userName, null, null, null), Locale.ENGLISH);

    // When
    IllegalArgumentException cause = assertThrows(IllegalArgumentException.class,
                                                  () -> userAccountService.createUser(account(userName, null, null, null),
                                                                                      Locale.ENGLISH));

    // Then
    assertEquals("USERNAME:ALREADY_EXISTS", cause.getMessage());
    User user = organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY);
    assertNotNull(user);
    assertTrue(user.isEnabled());
  }

  /**
   * The login of a removed account is reported as already existing as
   * deleted and no account is created again.
   */
  @Test
  public void testALoginOfADeletedAccountIsNeverCreatedAgain() throws Exception {
    // Given
    String userName = "gone" + System.nanoTime();
    userAccountService.createUser(account(userName, null, null, null), Locale.ENGLISH);
    // The second argument to removeUser is true, and the record is gone from the store afterwards.
    // The service must still know the login was used and refuse to reuse it.
    organizationService.getUserHandler().removeUser(userName, true);
    restartTransaction();
    assertNull(organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY));

    // When
    IllegalArgumentException cause = assertThrows(IllegalArgumentException.class,
                                                  () -> userAccountService.createUser(account(userName, null, null, null),
                                                                                      Locale.ENGLISH));

    // Then
    assertEquals("USERNAME:ALREADY_EXISTS_AS_DELETED", cause.getMessage());
    assertNull(organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY));
  }

  /**
   * A mail already used by another account is rejected and no account is
   * created for the new login.
   */
  @Test
  public void testCreateUserRefusesAUsedEmail() throws Exception {
    // Given
    String userName = "mail" + System.nanoTime();
    userAccountService.createUser(account(userName, null, null, null), Locale.ENGLISH);
    UserAccount duplicate = account("other" + System.nanoTime(), null, null, null);
    // The email of the first account is reused, built the same way account() builds it from the
    // login.
    duplicate.setEmail("jane." + userName + "@example.com");

    // When
    IllegalArgumentException cause = assertThrows(IllegalArgumentException.class,
                                                  () -> userAccountService.createUser(duplicate, Locale.ENGLISH));

    // Then
    assertEquals("EMAIL:ALREADY_EXISTS", cause.getMessage());
    // The rejected login must leave no user behind, not even a disabled one.
    assertNull(organizationService.getUserHandler().findUserByName(duplicate.getUserName(), UserStatus.ANY));
  }

  /**
   * When saving a membership fails after the account exists, the creation is
   * reported as incomplete and the account is left disabled, keeping the
   * membership and the language that could be stored.
   */
  @Test
  public void testAnIncompleteAccountIsDeactivatedOnTheContainerStore() throws Exception {
    // Given
    MembershipEventListener refusal = new MembershipEventListener() {
      @Override
      public void preSave(Membership membership, boolean isNew) throws Exception {
        if ("/platform/administrators".equals(membership.getGroupId())) {
          throw new IllegalStateException("The store refuses the administrators membership");
        }
      }
    };
    organizationService.getMembershipHandler().addMembershipEventListener(refusal);
    String userName = "half" + System.nanoTime();
    try {
      // When
    UserAccountCreationException cause = assertThrows(UserAccountCreationException.class,
    () -> userAccountService.createUser(account(userName, "ADMINISTRATOR", "fr", null),
    Locale.ENGLISH));
      // The message carries the login and the failing step, so the caller can find the
      // half-created account.
      assertEquals("USER:CREATED_INCOMPLETE:" + userName + ":MEMBERSHIPS", cause.getMessage());
    } finally {
      // Removed in finally so the refusal cannot leak into other tests sharing the same container.
      organizationService.getMembershipHandler().removeMembershipEventListener(refusal);
    }

    // Assertions run in a fresh transaction so they read what was committed, not state cached by
    // the failed call.
    restartTransaction();

    // Then
    User user = organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY);
    assertNotNull(user);
    assertFalse(user.isEnabled());
    assertTrue(holds(userName, "/platform/users", "member"));
    // The refused membership must be absent, while the membership and language saved before the
    // failure stay in place.
    assertFalse(holds(userName, "/platform/administrators", "manager"));
    assertEquals("fr",
                 organizationService.getUserProfileHandler()
                                    .findUserProfileByName(userName)
                                    .getAttribute("user.language"));
  }

  /**
   * Update an account on the real stores: first name, email and language are
   * stored and the account stays enabled.
   */
  @Test
  public void testUpdateUserOnTheContainerStore() throws Exception {
    // Given
    String userName = userAccountService.createUser(account("edit" + System.nanoTime(), "INTERNAL", null, null),
                                                    Locale.ENGLISH);
    // Commits the creation so the update runs against stored data, as a separate request would.
    restartTransaction();

    // When
    UserAccount edit = account(userName, null, "fr", null);
    edit.setFirstName("Janet");
    edit.setEmail("janet." + userName + "@example.com");
    userAccountService.updateUser(edit, Locale.ENGLISH, "root");

    restartTransaction();

    // Then
    User user = organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY);
    assertEquals("Janet", user.getFirstName());
    assertEquals("janet." + userName + "@example.com", user.getEmail());
    assertTrue(user.isEnabled());
    assertEquals("fr",
                 organizationService.getUserProfileHandler().findUserProfileByName(userName).getAttribute("user.language"));
  }

  /**
   * The names and e-mail of an update reach the profile, whose other properties stay.
   */
  @Test
  public void testAnUpdateReachesTheProfile() throws Exception {
    String userName = userAccountService.createUser(account("prof" + System.nanoTime(), null, null, null),
                                                    Locale.ENGLISH);
    identityManager.updateProfileProperty(identityManager.getOrCreateUserIdentity(userName), "position", "Pilot");
    restartTransaction();

    UserAccount edit = account(userName, null, null, null);
    edit.setFirstName("Janet");
    edit.setLastName("Roe");
    edit.setEmail("janet." + userName + "@example.com");
    userAccountService.updateUser(edit, Locale.ENGLISH, "root");

    Profile profile = identityManager.getOrCreateUserIdentity(userName).getProfile();
    assertEquals("Janet", profile.getProperty("firstName"));
    assertEquals("Roe", profile.getProperty("lastName"));
    assertEquals("janet." + userName + "@example.com", profile.getProperty("email"));
    assertEquals("Pilot", profile.getProperty("position"));
  }

  /**
   * An update the stores do not hold must be reported: the stored first name
   * is set back once, between the transactions of the update.
   */
  @Test
  public void testAnUpdateTheStoreDoesNotHoldIsReportedOnTheContainerStore() throws Exception {
    // Given
    String userName = userAccountService.createUser(account("keep" + System.nanoTime(), "INTERNAL", null, null),
                                                    Locale.ENGLISH);
    restartTransaction();

    // Flag that limits the store change to the first transaction restart of the update.
    AtomicBoolean alter = new AtomicBoolean(true);
    // Subclass whose first restartTransaction call, after the base restart, writes the old first
    // name "Jane" back and commits it. The update's own change to "Janet" is overwritten between
    // its transactions, so its read-back finds a value it did not write.
    UserAccountServiceImpl altering = new UserAccountServiceImpl() {
      @Override
      @SneakyThrows
      protected void restartTransaction() {
        super.restartTransaction();
        // getAndSet(false) lets the store change happen once; later restarts in the same update
        // only call the base method.
        if (alter.getAndSet(false)) {
          User stored = UserAccountServiceImplContainerTest.this.organizationService.getUserHandler()
                                                                                    .findUserByName(userName, UserStatus.ANY);
          stored.setFirstName("Jane");
          UserAccountServiceImplContainerTest.this.organizationService.getUserHandler().saveUser(stored, false);
          // The write-back is committed here so the service sees it after this restart and not in
          // a still-open transaction.
          super.restartTransaction();
        }
      }
    };
    // The subclass needs the same store services as the main service; wire sets them through
    // inject's superclass walk.
    wire(altering);
    UserAccount edit = account(userName, null, null, null);
    edit.setFirstName("Janet");

    // When
    UserAccountUpdateException cause = assertThrows(UserAccountUpdateException.class,
                                                    () -> altering.updateUser(edit, Locale.ENGLISH, "root"));

    // Then
    assertEquals("USER:UPDATE_INCOMPLETE", cause.getMessage());
  }

  /**
   * A new password changed through the connector must authenticate against
   * the store; when the store keeps its old password, the update is reported
   * and the other changes are not kept.
   */
  @Test
  public void testTheNewPasswordIsProvenOnTheContainerStore() throws Exception {
    // Given
    ChangePasswordConnector storing = mock(ChangePasswordConnector.class);
    // The connector stub writes the new password into the organization store, so authenticate can
    // later check it against the real store and not against the mock.
    doAnswer(invocation -> {
      User user = organizationService.getUserHandler().findUserByName(invocation.getArgument(0), UserStatus.ANY);
      user.setPassword(invocation.getArgument(1));
      organizationService.getUserHandler().saveUser(user, false);
      return null;
    }).when(storing).changePassword(anyString(), anyString());
    PasswordRecoveryService recovery = mock(PasswordRecoveryService.class);
    when(recovery.getActiveChangePasswordConnector()).thenReturn(storing);

    UserAccountServiceImpl service = new UserAccountServiceImpl();
    wire(service);
    // Only this service gets the recovery mock; the one built in setUp has no
    // PasswordRecoveryService field set.
    inject(service, PasswordRecoveryService.class, recovery);

    String userName = service.createUser(account("pwd" + System.nanoTime(), "INTERNAL", null, null), Locale.ENGLISH);
    restartTransaction();

    UserAccount edit = account(userName, null, null, "NewPassword1");

    // When
    service.updateUser(edit, Locale.ENGLISH, "root");
    restartTransaction();

    // Then
    assertTrue(organizationService.getUserHandler().authenticate(userName, "NewPassword1"));

    // ... and when the store keeps its password, the update must say so
    doNothing().when(storing).changePassword(anyString(), anyString());
    String keptPasswordUserName = service.createUser(account("pwd" + System.nanoTime(), "INTERNAL", null, null), Locale.ENGLISH);
    restartTransaction();

    UserAccount kept = account(keptPasswordUserName, null, null, "NewPassword1");
    kept.setFirstName("Janet");

    UserAccountUpdateException cause = assertThrows(UserAccountUpdateException.class,
                                                    () -> service.updateUser(kept, Locale.ENGLISH, "root"));
    assertEquals("USER:PASSWORD_NOT_STORED", cause.getMessage());
    restartTransaction();
    // The first name stays "Jane" although the request asked for "Janet": a failed password check
    // must not leave the other fields of that update stored.
    assertEquals("Jane",
                 organizationService.getUserHandler().findUserByName(keptPasswordUserName, UserStatus.ANY).getFirstName());
  }

  /**
   * Sets the three container services that setUp also sets, for services built inside a test.
   */
  private void wire(UserAccountServiceImpl service) {
    inject(service, OrganizationService.class, organizationService);
    inject(service, UserACL.class, getContainer().getComponentInstanceOfType(UserACL.class));
    inject(service,
           LocaleConfigService.class,
           getContainer().getComponentInstanceOfType(LocaleConfigService.class));
  }

  /**
   * True only when the user holds exactly this membership type in this group. A null result from
   * the membership handler counts as no membership.
   */
  private boolean holds(String userName, String groupId, String type) throws Exception {
    Collection<Membership> memberships = organizationService.getMembershipHandler().findMembershipsByUser(userName);
    return memberships != null && memberships.stream()
                                             .anyMatch(m -> groupId.equals(m.getGroupId())
                                                            && type.equals(m.getMembershipType()));
  }

  private static UserAccount account(String userName, String role, String language, String password) {
    UserAccount account = new UserAccount();
    account.setUserName(userName);
    account.setFirstName("Jane");
    account.setLastName("Doe");
    // The email is built from the login so each account gets its own, since a reused email is
    // refused. A null login uses nanoTime instead.
    account.setEmail("jane." + (userName == null ? System.nanoTime() : userName) + "@example.com");
    account.setRole(role);
    account.setLanguage(language);
    account.setPassword(password);
    // Accounts start enabled; tests that need a disabled account set it afterwards.
    account.setEnabled(true);
    return account;
  }

}
