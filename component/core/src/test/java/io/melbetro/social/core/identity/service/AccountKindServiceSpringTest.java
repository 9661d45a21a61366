/*
 * Checks how AccountKindService is wired as a Spring bean. Each context test builds a fresh
 * context from newContext, registers any plugin beans, and only then calls refresh, so the service
 * is created after all plugins are known. The plugins are Mockito mocks that stub only their kind
 * and group id.
 */
package io.melbetro.social.core.identity.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.melbetro.social.core.identity.plugin.AccountKindPlugin;

import org.welvelix.portal.config.UserACL;
import org.welvelix.services.organization.OrganizationService;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Unit tests for the {@link AccountKindService} Spring registration.
 * <p>
 * The service must collect every registered {@link AccountKindPlugin} bean and
 * build with an empty list when no plugin is present.
 */
public class AccountKindServiceSpringTest {

  @Test
  public void testThePluginBeansAreCollected() {
    AccountKindPlugin bot = plugin("bot", "/platform/bots");
    AccountKindPlugin drone = plugin("drone", "/platform/drones");
    try (AnnotationConfigApplicationContext context = newContext()) {
      context.registerBean("botAccountKindPlugin", AccountKindPlugin.class, () -> bot);
      context.registerBean("droneAccountKindPlugin", AccountKindPlugin.class, () -> drone);
      // Refresh comes after both registerBean calls, because the service is created during refresh
      // and must see both plugin beans.
      context.refresh();

      AccountKindService service = context.getBean(AccountKindService.class);
      // With two plugin beans the service holds two plugins. assertSame checks that the lookups by
      // kind and by group return the very bean instances registered.
      assertEquals(2, service.getPlugins().size());
      assertSame(bot, service.getPluginByKind("bot"));
      assertSame(drone, service.getPluginByGroup("/platform/drones"));
    }
  }

  @Test
  public void testNoPluginBeanBuildsTheServiceWithNoPlugin() {
    try (AnnotationConfigApplicationContext context = newContext()) {
      // No plugin bean is registered, so this shows the service is still created and holds an
      // empty plugin list.
      context.refresh();
      assertTrue(context.getBean(AccountKindService.class).getPlugins().isEmpty());
    }
  }

  @Test
  public void testTheServiceIsAServiceBean() {
    // This reads the class annotation directly, with no context.
    assertTrue(AccountKindService.class.isAnnotationPresent(Service.class));
  }

  private AnnotationConfigApplicationContext newContext() {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    // Mock OrganizationService and UserACL beans are registered, so no real backend is needed to
    // build the context.
    context.registerBean(OrganizationService.class, () -> mock(OrganizationService.class));
    context.registerBean(UserACL.class, () -> mock(UserACL.class));
    // The class is registered rather than an instance, so Spring constructs the service and
    // injects the plugin beans at refresh.
    context.register(AccountKindService.class);
    return context;
  }

  private AccountKindPlugin plugin(String kind, String groupId) {
    AccountKindPlugin plugin = mock(AccountKindPlugin.class);
    when(plugin.getKind()).thenReturn(kind);
    when(plugin.getGroupId()).thenReturn(groupId);
    return plugin;
  }

}
