/*
 * Builds a bare container holding two account kind plugins and one unrelated string component,
 * then checks that the service, given that container through its context, collects exactly the two
 * plugins and finds each one, by its kind or by a group id.
 */
package io.melbetro.social.core.identity.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;

import io.melbetro.social.core.identity.plugin.TestAccountKindPlugin;
import io.melbetro.social.core.identity.plugin.TestOtherAccountKindPlugin;

import org.junit.Test;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.organization.OrganizationService;

/**
 * The plugins of a {@link ContainerAccountKindService} are the plugin components of its container.
 */
public class ContainerAccountKindServiceTest {

  @Test
  public void testThePluginComponentsOfTheContainerAreCollected() {
    ExoContainer container = new ExoContainer();
    TestAccountKindPlugin bot = new TestAccountKindPlugin();
    TestOtherAccountKindPlugin drone = new TestOtherAccountKindPlugin();
    container.registerComponentInstance(TestAccountKindPlugin.class, bot);
    // A component of another type is registered between the two plugins, so the count below shows
    // it is left out.
    container.registerComponentInstance("notAPlugin", "a component of another type");
    container.registerComponentInstance(TestOtherAccountKindPlugin.class, drone);

    AccountKindService service = new ContainerAccountKindService(mock(OrganizationService.class),
                                                                 mock(UserACL.class),
                                                                 new ExoContainerContext(container));
    // Two, not three: the string component is not taken as a plugin.
    assertEquals(2, service.getPlugins().size());
    assertSame(bot, service.getPluginByKind(TestAccountKindPlugin.KIND));
    // The second plugin is found by the group id constant that is declared on the first plugin's
    // class.
    assertSame(drone, service.getPluginByGroup(TestAccountKindPlugin.OTHER_GROUP_ID));
  }

}
