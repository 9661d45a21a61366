/*
 * Checks that creating an already existing login through UserAccountService leaves the first
 * account intact when backed by the PicketLink IDM organization service. The test runs the two
 * creations in sequence, and also on two threads while the first insert is still open. setUp
 * builds the service by hand, injecting container components by reflection, and opens a
 * RequestLifeCycle that tearDown ends. Between steps the tests restart the transaction so that
 * later reads see earlier writes. The verdicts come from helpers: a direct row count on the
 * jbid_io table, a cache-cleared user read, database password checks, and damageOnTheFirstAccount,
 * which lists every difference from the first account as a string.
 */
package io.melbetro.social.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.melbetro.web.security.service.UserAccountServiceImpl;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.welvelix.component.test.ConfigurationUnit;
import org.welvelix.component.test.ConfiguredBy;
import org.welvelix.component.test.ContainerScope;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.rest.UserAccount;
import org.welvelix.portal.rest.UserAccountCreationException;
import org.welvelix.portal.rest.UserAccountService;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.organization.idm.PicketLinkIDMOrganizationServiceImpl;
import org.welvelix.services.organization.idm.PicketLinkIDMService;
import org.welvelix.services.organization.idm.UserDAOImpl;
import org.welvelix.services.organization.idm.cache.CacheableUserHandlerImpl;
import org.welvelix.services.resources.LocaleConfigService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.picketlink.idm.api.Attribute;
import org.picketlink.idm.api.IdentitySession;
import org.picketlink.idm.impl.api.SimpleAttribute;

import lombok.SneakyThrows;

/**
 * Two creations of the same login through {@link UserAccountService} against the
 * PicketLink IDM organization service: once in sequence, and once while the first
 * insert is still uncommitted in the store.
 */
@ConfiguredBy({
        @ConfigurationUnit(scope = ContainerScope.ROOT, path = "conf/configuration.xml"),
        @ConfigurationUnit(scope = ContainerScope.ROOT, path = "conf/exo.social.component.core-local-root-configuration.xml"),
        @ConfigurationUnit(scope = ContainerScope.PORTAL, path = "conf/portal/configuration.xml"),
        @ConfigurationUnit(scope = ContainerScope.PORTAL, path = "conf/exo.social.component.core-local-configuration.xml"),
        @ConfigurationUnit(scope = ContainerScope.PORTAL, path = "conf/exo.portal.component.identity-configuration-local.xml"),
        @ConfigurationUnit(scope = ContainerScope.PORTAL, path = "conf/exo.portal.component.identity-configuration-new-user-listener.xml"), })
public class UserAccountServiceImplPicketLinkTest {

  private static final Log LOG                = ExoLogger.getLogger(UserAccountServiceImplPicketLinkTest.class);

  // Bounds every wait in the suite: both latch awaits, both thread joins and the polling loop in
  // waitsInTheStore.
  private static final long   TIMEOUT_SECONDS = 60;

  /**
   * JNDI name of the datasource holding the PicketLink IDM store.
   */
  private static final String IDM_DATASOURCE  = "java:/comp/env/exo-idm_portal";

  // The two passwords differ so that the password checks can tell which creation's password the
  // stored account holds.
  private static final String A_PASSWORD      = "JaneDoeA-2026-first";

  private static final String B_PASSWORD      = "JaneDoeB-2026-second";

  private PortalContainer     container;

  private OrganizationService organizationService;

  private UserAccountService  userAccountService;

  @Before
  public void setUp() {
    container = PortalContainer.getInstance();
    // Components resolved later, including those used by the injected service, are looked up
    // through the current container.
    ExoContainerContext.setCurrentContainer(container);
    organizationService = container.getComponentInstanceOfType(OrganizationService.class);
    // Later checks read PicketLink tables, the identity session and UserDAOImpl, so the suite
    // stops at once if another organization service is configured.
    assertTrue("The organization service of this suite is the PicketLink IDM one, not "
                   + organizationService.getClass().getName(),
               organizationService instanceof PicketLinkIDMOrganizationServiceImpl);

    // Built by hand rather than taken from the container; inject fills every declared field of the
    // exact given type, and a field of any other type stays unset.
    UserAccountServiceImpl service = new UserAccountServiceImpl();
    inject(service, OrganizationService.class, organizationService);
    inject(service, UserACL.class, container.getComponentInstanceOfType(UserACL.class));
    inject(service, LocaleConfigService.class, container.getComponentInstanceOfType(LocaleConfigService.class));
    userAccountService = service;

    // Paired with the end in tearDown; the tests restart the transaction inside this one request
    // life cycle.
    RequestLifeCycle.begin(container);
  }

  @After
  public void tearDown() {
    RequestLifeCycle.end();
  }

  /**
   * A second creation of an existing login is rejected, and the store keeps the first
   * account untouched.
   */
  @Test
  @SneakyThrows
  public void testTheSameLoginCreatedTwiceInSequence() {
    // The nanoTime suffix gives each run a login not already present in the same store.
    final String login = "seq" + System.nanoTime();

    userAccountService.createUser(account(login, "a", A_PASSWORD), Locale.ENGLISH);
    // Restarts the transaction so the first creation is committed before the second one looks up
    // the login.
    RequestLifeCycle.restartTransaction();
    IllegalArgumentException rejected = assertThrows(IllegalArgumentException.class,
                                                     () -> userAccountService.createUser(account(login, "b", B_PASSWORD),
                                                                                         Locale.ENGLISH));
    // Only this exact message counts as the expected rejection of a duplicate login.
    assertEquals("USERNAME:ALREADY_EXISTS", rejected.getMessage());

    RequestLifeCycle.restartTransaction();
    // The count goes through its own JNDI connection, so the restart just above is what makes the
    // first row visible to it.
    assertEquals(1L, countStoredLogins(login));

    User stored = readStored(login);
    assertNotNull(stored);
    assertTrue(stored.isEnabled());
    // The helper account is built the same way each time, so its marker "a" email is the one the
    // first creation stored.
    assertEquals(account(login, "a", A_PASSWORD).getEmail(), stored.getEmail());
    assertTrue("The first account no longer authenticates with its own password",
               authenticatesWith(stored, A_PASSWORD));
    assertFalse("The first account authenticates with the second creation's password",
                authenticatesWith(stored, B_PASSWORD));
  }

  /**
   * A removed account is found no more, though the store keeps the users read in a cache.
   */
  @Test
  @SneakyThrows
  public void testARemovedAccountIsFoundNoMore() {
    String login = "removed" + System.nanoTime();
    UserHandler userHandler = organizationService.getUserHandler();
    userHandler.createUser(userHandler.createUserInstance(login), false);
    userHandler.removeUser(login, false);
    // The user is first created and then removed on the same handler, so a null here shows the
    // removal reached what findUserByName reads.
    assertNull(userHandler.findUserByName(login));
  }

  /**
   * The first creation inserts the row on its own thread and holds its transaction open;
   * the second creation of the same login must then wait in the store on that uncommitted
   * row, fail once the first commits, and leave the first account intact.
   */
  @Test
  @SneakyThrows
  public void testTheSameLoginCreatedWhileTheFirstInsertIsUncommitted() {
    final String login = "race" + System.nanoTime();

    // Counted down by A once its insert is done, and again in its finally block, so the test
    // thread does not wait the full timeout if A fails before inserting; counting down a latch
    // already at zero has no effect.
    final CountDownLatch aInserted = new CountDownLatch(1);
    // Keeps A inside its request life cycle, with its insert open, until the test thread has seen
    // B waiting.
    final CountDownLatch releaseA = new CountDownLatch(1);
    final AtomicReference<Date> aCreatedDate = new AtomicReference<>();
    final AtomicReference<Throwable> aFailure = new AtomicReference<>();
    final AtomicReference<Throwable> bOutcome = new AtomicReference<>();

    // A calls the UserHandler directly, not the service under test, so its insert stays inside the
    // life cycle that only ends at the finally block after the release.
    Thread a = new Thread(() -> {
      ExoContainerContext.setCurrentContainer(container);
      RequestLifeCycle.begin(container);
      try {
        UserHandler userHandler = organizationService.getUserHandler();
        User user = userHandler.createUserInstance(login);
        user.setFirstName("Jane");
        user.setLastName("DoeA");
        user.setEmail("jane.a." + login + "@example.com");
        user.setPassword(A_PASSWORD);
        userHandler.createUser(user, false);
        aCreatedDate.set(user.getCreatedDate());
        aInserted.countDown();
        if (!releaseA.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
          throw new IllegalStateException("Thread A was never released");
        }
      } catch (Throwable t) { // NOSONAR - checked by the test thread
        // An exception on a worker thread does not fail the test by itself, so it is stored here
        // and asserted on the test thread.
        aFailure.set(t);
      } finally {
        aInserted.countDown();
        RequestLifeCycle.end();
      }
    }, "creation-A-" + login);

    a.start();
    assertTrue("Thread A did not insert in time", aInserted.await(TIMEOUT_SECONDS, TimeUnit.SECONDS));
    assertNull(aFailure.get());
    assertNotNull(aCreatedDate.get());

    // B goes through the service under test with the same login and the marker "b" values.
    Thread b = new Thread(() -> {
      ExoContainerContext.setCurrentContainer(container);
      RequestLifeCycle.begin(container);
      try {
        userAccountService.createUser(account(login, "b", B_PASSWORD), Locale.ENGLISH);
      } catch (Throwable t) { // NOSONAR - checked by the test thread
        bOutcome.set(t);
      } finally {
        RequestLifeCycle.end();
      }
    }, "creation-B-" + login);

    b.start();
    boolean bWaitsOnA;
    // The finally block releases A even if waitsInTheStore fails, so A never keeps its insert open
    // until its own timeout.
    try {
      bWaitsOnA = waitsInTheStore(b);
    } finally {
      releaseA.countDown();
    }
    // The joins are bounded; the isAlive checks that follow turn a hung thread into a failure
    // instead of a stuck test.
    a.join(TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));
    b.join(TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS));
    assertFalse("Thread A did not end", a.isAlive());
    assertFalse("Thread B did not end", b.isAlive());
    assertNull(aFailure.get());

    // B must have been held by the store on A's uncommitted row
    assertTrue("Thread B answered " + String.valueOf(bOutcome.get()) + " before reaching A's uncommitted row",
               bWaitsOnA);

    Throwable outcome = bOutcome.get();
    assertNotNull("The second creation of " + login + " succeeded", outcome);
    assertTrue("Thread B answered " + outcome, outcome instanceof UserAccountCreationException);
    // Under contention the expected failure is the generic creation error, not the duplicate-login
    // message seen in the sequential test.
    assertEquals("USER:CREATION_FAILED", outcome.getMessage());

    RequestLifeCycle.restartTransaction();
    List<String> damage = damageOnTheFirstAccount(login, aCreatedDate.get());
    // An empty list means the row count, enabled flag, created date, email, last name and
    // passwords all match A's creation.
    assertEquals(List.of(), damage);

    // Put the account in the state an overwrite by B would leave, and check that it is
    // reported as damage.
    Date bCreatedDate = new Date(aCreatedDate.get().getTime() + 1000);
    IdentitySession identitySession = container.<PicketLinkIDMService> getComponentInstanceOfType(PicketLinkIDMService.class)
                                               .getIdentitySession();
    // The createdDate attribute is written as epoch milliseconds, the value the expected list
    // below compares against.
    identitySession.getAttributesManager()
                   .updateAttributes(login,
                                     new Attribute[] { new SimpleAttribute("createdDate",
                                                                           String.valueOf(bCreatedDate.getTime())) });
    identitySession.getAttributesManager().updatePassword(identitySession.getPersistenceManager().findUser(login), B_PASSWORD);
    organizationService.getUserHandler().setEnabled(login, false, false);

    RequestLifeCycle.restartTransaction();
    // The expected entries follow the order of the checks in damageOnTheFirstAccount; there is no
    // row or names entry because the count stays one and the email and last name were not changed.
    assertEquals(List.of("disabled",
                         "createdDate " + bCreatedDate.getTime(),
                         "password not the first's",
                         "password the second's"),
                 damageOnTheFirstAccount(login, aCreatedDate.get()));
  }

  /**
   * The differences between the stored account and the one of the first creation; empty
   * when the first account is intact.
   */
  private List<String> damageOnTheFirstAccount(String login, Date aCreatedDate) throws Exception {
    // The row count is checked first so a duplicate row is reported even when the user cannot be
    // read.
    List<String> damage = new ArrayList<>();
    int rows = countStoredLogins(login);
    if (rows != 1) {
      damage.add(rows + " rows");
    }
    User stored = readStored(login);
    if (stored == null) {
      damage.add("missing");
      // Returns early because every later check needs the stored user.
      return damage;
    }
    if (!stored.isEnabled()) {
      damage.add("disabled");
    }
    if (!aCreatedDate.equals(stored.getCreatedDate())) {
      // A missing created date is reported as "createdDate null" instead of throwing.
      damage.add("createdDate " + (stored.getCreatedDate() == null ? null : stored.getCreatedDate().getTime()));
    }
    if (!account(login, "a", A_PASSWORD).getEmail().equals(stored.getEmail())
        || !"DoeA".equals(stored.getLastName())) {
      damage.add("names " + stored.getEmail() + " " + stored.getLastName());
    }
    // Two separate checks tell a lost first password apart from the second creation's password
    // having been applied.
    if (!authenticatesWith(stored, A_PASSWORD)) {
      damage.add("password not the first's");
    }
    if (authenticatesWith(stored, B_PASSWORD)) {
      damage.add("password the second's");
    }
    return damage;
  }

  private boolean authenticatesWith(User stored, String password) throws Exception {
    // The cast to UserDAOImpl reaches authenticateDB; a handler of any other type makes this throw
    // ClassCastException.
    return ((UserDAOImpl) organizationService.getUserHandler()).authenticateDB(stored, password);
  }

  /**
   * Whether thread B is found waiting inside HSQLDB code before the timeout; false if B
   * ends first.
   */
  @SneakyThrows
  private static boolean waitsInTheStore(Thread b) {
    // Polls every 10 ms until the deadline. Being parked alone is not enough, because B must also
    // have an org.hsqldb frame on its stack, which places the wait in the database.
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
    while (System.nanoTime() < deadline) {
      if (!b.isAlive()) {
        // Returning false lets the caller report B's outcome in its assertion message.
        return false; // B finished before reaching the store
      }
      Thread.State state = b.getState();
      if ((state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING || state == Thread.State.BLOCKED)
          && Arrays.stream(b.getStackTrace())
                   .anyMatch(frame -> frame.getClassName().startsWith("org.hsqldb."))) {
        LOG.info("Thread B waits in the database on A's uncommitted row, at {}",
                 (Object) Arrays.toString(b.getStackTrace()));
        return true;
      }
      Thread.sleep(10);
    }
    // fail throws, so the return after it only satisfies the compiler.
    fail("Thread B neither reached the store nor answered in time");
    return false;
  }

  private User readStored(String login) throws Exception {
    UserHandler userHandler = organizationService.getUserHandler();
    if (userHandler instanceof CacheableUserHandlerImpl cached) {
      // Drops the cached entry so the read below comes from the store, not from a cached copy of
      // the user.
      cached.clearCache(login);
    }
    // UserStatus.ANY also finds disabled users, so a disabled account is reported as "disabled"
    // rather than "missing".
    return userHandler.findUserByName(login, UserStatus.ANY);
  }

  /**
   * The number of rows of that login in the IDM store, read through a fresh connection.
   */
  private static int countStoredLogins(String login) throws Exception {
    // A new connection from the JNDI datasource, so the count does not pass through the
    // organization service or its caches.
    DataSource dataSource = (DataSource) new InitialContext().lookup(IDM_DATASOURCE);
    try (Connection connection = dataSource.getConnection();
         PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM jbid_io WHERE NAME = ?")) {
      statement.setString(1, login);
      try (ResultSet result = statement.executeQuery()) {
        // COUNT(*) always yields exactly one row, so the result of next() is not checked.
        result.next();
        return result.getInt(1);
      }
    }
  }

  @SneakyThrows
  private static void inject(Object target, Class<?> type, Object value) {
    // Only fields declared on UserAccountServiceImpl itself are scanned, and every one whose type
    // equals the given class gets the value.
    for (Field field : UserAccountServiceImpl.class.getDeclaredFields()) {
      if (field.getType() == type) {
        field.setAccessible(true);
        field.set(target, value);
      }
    }
  }

  // The marker sets the last name and email. For example, "a" gives last name "DoeA" and an email
  // starting "jane.a." plus the login, the same values thread A sets by hand.
  private static UserAccount account(String login, String marker, String password) {
    UserAccount account = new UserAccount();
    account.setUserName(login);
    account.setFirstName("Jane");
    account.setLastName("Doe" + marker.toUpperCase());
    account.setEmail("jane." + marker + "." + login + "@example.com");
    account.setPassword(password);
    account.setEnabled(true);
    return account;
  }

}
