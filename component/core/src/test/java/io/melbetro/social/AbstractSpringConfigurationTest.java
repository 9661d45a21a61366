package io.melbetro.social;

import org.junit.After;
import org.junit.Before;

import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.test.AbstractCoreTest;

/**
 * The JUnit 4 base of the tests that run on the portal container of the social module's test configuration, the
 * one of {@link AbstractCoreTest}: the container is booted once, and each test runs in a request of its own.
 */
public abstract class AbstractSpringConfigurationTest {

  protected IdentityManager identityManager;

  @Before
  public void setUp() {
    // The container is shared with AbstractCoreTest, so calling this before every test reuses a
    // single boot.
    AbstractCoreTest.bootContainer();
    identityManager = getContainer().getComponentInstanceOfType(IdentityManager.class);
    // Each test runs in its own request, which tearDown ends.
    RequestLifeCycle.begin(getContainer());
  }

  @After
  public void tearDown() {
    RequestLifeCycle.end();
  }

  protected PortalContainer getContainer() {
    return PortalContainer.getInstance();
  }

  /**
   * Commits the work of the test so far, and goes on in a new transaction.
   */
  protected void restartTransaction() {
    RequestLifeCycle.restartTransaction();
  }

}
