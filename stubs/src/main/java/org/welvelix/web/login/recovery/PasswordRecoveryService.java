/*
 * Stand-in for the portal's password recovery: only the members that the social module calls.
 */
package org.welvelix.web.login.recovery;

import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;

/**
 * Gives the connector that changes passwords: the one of the organization store.
 */
public class PasswordRecoveryService {

  private final OrganizationService organizationService;

  public PasswordRecoveryService(OrganizationService organizationService) {
    this.organizationService = organizationService;
  }

  public ChangePasswordConnector getActiveChangePasswordConnector() {
    return (userName, password) -> {
      User user = organizationService.getUserHandler().findUserByName(userName);
      user.setPassword(password);
      organizationService.getUserHandler().saveUser(user, true);
    };
  }

}
