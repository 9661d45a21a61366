/*
 * Runs the two PicketLink-backed test classes against one kernel, booted once before the suite and
 * disposed after it.
 */
package io.melbetro.social.user.account;

import io.melbetro.social.core.profileproperty.service.ProfileFormFieldServicePicketLinkTest;

import org.welvelix.component.test.KernelBootstrap;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({
               UserAccountServiceImplPicketLinkTest.class,
               ProfileFormFieldServicePicketLinkTest.class
})
public class UserAccountPicketLinkTestSuite {

  private static KernelBootstrap bootstrap;

  @BeforeClass
  public static void setUp() throws Exception {
    // A portal container left by an earlier run in the same JVM is stopped and unset so this boot
    // starts from a clean state.
    if (PortalContainer.getInstanceIfPresent() != null) {
      PortalContainer.getInstance().stop();
      ExoContainerContext.setCurrentContainer(null);
    }
    bootstrap = new KernelBootstrap(Thread.currentThread().getContextClassLoader());
    // Configuration comes from UserAccountServiceImplPicketLinkTest alone; both listed classes run
    // against it.
    bootstrap.addConfiguration(UserAccountServiceImplPicketLinkTest.class);
    bootstrap.boot();
  }

  @AfterClass
  public static void tearDown() {
    // Skips disposal if setUp failed before assigning bootstrap; clearing the field drops the
    // reference to the disposed kernel.
    if (bootstrap != null) {
      bootstrap.dispose();
      bootstrap = null;
    }
  }

}
