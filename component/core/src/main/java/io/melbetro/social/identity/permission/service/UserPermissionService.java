package io.melbetro.social.identity.permission.service;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.commons.persistence.impl.EntityManagerService;

/**
 * Reads the permissions of the users, as the stored memberships of their identities give them.
 */
public class UserPermissionService {

  private final EntityManagerService entityManagerService;

  public UserPermissionService(EntityManagerService entityManagerService) {
    this.entityManagerService = entityManagerService;
  }

  /**
   * @return the tokens of what the user may see: the user name, then the ids of the groups where the user holds a
   *         membership, the inherited ones included, each once
   */
  public List<String> getPermissionTokens(String userName) {
    // The user name always comes first; List.of throws on a null name.
    List<String> tokens = new ArrayList<>(List.of(userName));
    // DISTINCT merges the rows of one group, for example a direct and an inherited membership or
    // two membership types, into one id; sorted so the tokens keep a stable order.
    tokens.addAll(entityManagerService.getEntityManager()
                                      .createQuery("SELECT DISTINCT p.groupId FROM SocUserPermissionEntity p"
                                          + " WHERE p.userName = :userName ORDER BY p.groupId", String.class)
                                      .setParameter("userName", userName)
                                      .getResultList());
    return tokens;
  }

}
