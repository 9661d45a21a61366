/*
 * Checks that a permission's group id of 200 characters is stored intact and that 201 characters
 * are refused by the database. The helper-built entity is committed, the entity manager cleared,
 * and the row reloaded by id to compare the group id. An over-long copy is then flushed inside a
 * transaction, which must fail with a truncation state found in the exception's cause chain. The
 * stored row is removed last, whatever the outcome.
 */
package io.melbetro.social.identity.permission.entity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceException;

import java.sql.SQLException;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.test.AbstractCoreTest;
import org.junit.Assert;

public class UserPermissionEntityContainerTest extends AbstractCoreTest {

  /**
   * Standard SQLSTATE for a string value too long for its column.
   */
  private static final String STRING_DATA_RIGHT_TRUNCATION = "22001";

  public void testAGroupIdOfTheBoundIsStoredAndOneCharacterMoreIsRefused() throws Exception {
    Identity identity = createUserAndIdentity("permissionBoundUser");
    // A leading slash plus 199 characters reaches the column bound exactly
    String groupId = "/" + "g".repeat(199);

    EntityManager em = getService(EntityManagerService.class)
                                                             .getEntityManager();

    UserPermissionEntity stored = permission(identity, groupId);

    em.getTransaction().begin();
    em.persist(stored);
    em.flush();
    em.getTransaction().commit();
    // Detaching forces the find below to read the row back from the database instead of returning
    // the cached instance.
    em.clear();

    try {
      UserPermissionEntity loaded = em.find(UserPermissionEntity.class, stored.getId());
      assertEquals(groupId, loaded.getGroupId());

      UserPermissionEntity refused = permission(identity, groupId + "g");

      em.getTransaction().begin();
      try {
        em.persist(refused);
        PersistenceException exception = Assert.assertThrows(PersistenceException.class, em::flush);
        assertEquals(STRING_DATA_RIGHT_TRUNCATION, sqlState(exception));
      } finally {
        // Rolling back ends the failed transaction so the outer finally can begin a new one.
        em.getTransaction().rollback();
        em.clear();
      }
    } finally {
      em.getTransaction().begin();
      // The instance is looked up again because clearing detached it, and remove needs a managed
      // entity.
      em.remove(em.find(UserPermissionEntity.class, stored.getId()));
      em.getTransaction().commit();
    }
  }

  private UserPermissionEntity permission(Identity identity, String groupId) {
    UserPermissionEntity entity = new UserPermissionEntity();
    entity.setIdentityId(Long.parseLong(identity.getId()));
    entity.setUserName(identity.getRemoteId());
    entity.setGroupId(groupId);
    entity.setMembershipType("member");
    entity.setInherited(false);
    return entity;
  }

  private String sqlState(Throwable exception) {
    // The provider wraps the driver error, so causes are walked until an SQLException appears;
    // null comes back when none does.
    for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
      if (cause instanceof SQLException sqlException) {
        return sqlException.getSQLState();
      }
    }
    return null;
  }
}
