package org.welvelix.social.core.test;

import junit.framework.TestCase;

import org.welvelix.component.test.ConfigurationUnit;
import org.welvelix.component.test.ConfiguredBy;
import org.welvelix.component.test.ContainerScope;
import org.welvelix.component.test.KernelBootstrap;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.manager.IdentityManager;

/**
 * The base of the tests that run on the portal container of the social module's test configuration: the
 * container is booted once, and each test runs in a request of its own.
 */
@ConfiguredBy({
    @ConfigurationUnit(scope = ContainerScope.PORTAL, path = "conf/portal/configuration.xml"),
    @ConfigurationUnit(scope = ContainerScope.PORTAL, path = "conf/exo.social.component.core-local-configuration.xml"),
})
public abstract class AbstractCoreTest extends TestCase {

  protected IdentityManager identityManager;

  @Override
  protected void setUp() throws Exception {
    // The container is booted before the first lookup, because getService reads the current
    // container.
    bootContainer();
    identityManager = getService(IdentityManager.class);
    // The request opened here lasts for the whole test. A subclass that overrides tearDown must
    // call super.tearDown, or the request stays open on this thread.
    begin();
  }

  /**
   * Boots the portal container of this configuration when none is started.
   */
  public static void bootContainer() {
    // The container is booted only once and is shared by every later test in the JVM, so their
    // stored data is shared too.
    if (PortalContainer.getInstanceIfPresent() == null) {
      KernelBootstrap bootstrap = new KernelBootstrap(Thread.currentThread().getContextClassLoader());
      bootstrap.addConfiguration(AbstractCoreTest.class);
      bootstrap.boot();
    }
  }

  @Override
  protected void tearDown() throws Exception {
    end();
  }

  protected <T> T getService(Class<T> type) {
    return ExoContainerContext.getService(type);
  }

  protected void begin() {
    RequestLifeCycle.begin(PortalContainer.getInstance());
  }

  protected void end() {
    RequestLifeCycle.end();
  }

  /**
   * Commits the work of the test so far, and goes on in a new transaction.
   */
  protected void restartTransaction() {
    RequestLifeCycle.restartTransaction();
  }

  /**
   * @return the identity of the user, created in the organization store first when it is not there yet
   */
  protected Identity createUserAndIdentity(String userName) throws Exception {
    UserHandler userHandler = getService(OrganizationService.class).getUserHandler();
    // An existing user is not created again, so a test may call this twice for the same name.
    if (userHandler.findUserByName(userName) == null) {
      userHandler.createUser(userHandler.createUserInstance(userName), true);
    }
    return identityManager.getOrCreateIdentity(OrganizationIdentityProvider.NAME, userName);
  }

  /**
   * @see #createUserAndIdentity(String)
   */
  protected Identity createOrUpdateIdentity(String userName) throws Exception {
    return createUserAndIdentity(userName);
  }

}
