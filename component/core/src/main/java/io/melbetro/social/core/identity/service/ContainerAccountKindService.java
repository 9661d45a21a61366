/*
 * Builds an AccountKindService from the container: the constructor asks the context's container
 * for its AccountKindPlugin component instances and passes them, with the organization and
 * access-control services, to the parent constructor.
 */
package io.melbetro.social.core.identity.service;

import io.melbetro.social.core.identity.plugin.AccountKindPlugin;

import org.welvelix.container.ExoContainerContext;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.organization.OrganizationService;

/**
 * An {@link AccountKindService} whose plugins are the
 * {@link AccountKindPlugin} components registered in the container.
 */
public class ContainerAccountKindService extends AccountKindService {

  public ContainerAccountKindService(OrganizationService organizationService,
                                     UserACL userAcl,
                                     ExoContainerContext containerContext) {
    // The container is read from the context while constructing, so the context must already hold
    // a container when this service is created.
    super(organizationService,
          userAcl,
          containerContext.getContainer().getComponentInstancesOfType(AccountKindPlugin.class));
  }

}
