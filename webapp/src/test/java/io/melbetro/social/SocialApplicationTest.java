package io.melbetro.social;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.melbetro.social.core.identity.service.AccountKindService;
import io.melbetro.social.core.identity.service.ContainerAccountKindService;
import io.melbetro.social.hint.service.ObjectHintService;
import io.melbetro.social.search.service.SearchMatchService;

import java.util.List;

import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;

/**
 * The start of {@link SocialApplication} inside the portal container booted from the classpath configuration.
 */
public class SocialApplicationTest {

  @Test
  public void theApplicationAndThePortalContainerShareTheirComponents() {
    PortalContainer container = PortalContainer.boot(getClass().getClassLoader(), List.of(PortalContainer.CONFIGURATION));
    try (ConfigurableApplicationContext context = new SocialApplication().start(container)) {
      // The container's components are beans named by their key: the kernel's account kind service stands
      // beside Spring's own
      Object kernelService = context.getBean(AccountKindService.class.getName());
      assertTrue(kernelService instanceof ContainerAccountKindService);
      assertNotSame(kernelService, context.getBean("accountKindService"));
      assertSame(kernelService, container.getComponentInstanceOfType(AccountKindService.class));
      // The application's beans are reached by the container's look-ups by type
      assertSame(context.getBean(SearchMatchService.class), ExoContainerContext.getService(SearchMatchService.class));
      assertSame(context.getBean(ObjectHintService.class), container.getComponentInstanceOfType(ObjectHintService.class));
    } finally {
      container.stop();
    }
  }

}
