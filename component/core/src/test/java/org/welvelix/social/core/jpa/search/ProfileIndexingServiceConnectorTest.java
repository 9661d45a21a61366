/*
 * Writes a user's profile properties and permission rows into the container's stores, then has the
 * container's ProfileIndexingServiceConnector build the search document and parses its JSON with
 * Jackson. As a JUnit 3 TestCase, the method runs because its name starts with "test".
 */
package org.welvelix.social.core.jpa.search;

import io.melbetro.social.identity.permission.entity.UserPermissionEntity;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.test.AbstractCoreTest;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

public class ProfileIndexingServiceConnectorTest extends AbstractCoreTest {

  /**
   * The container's connector indexes a stored profile with its flags and dates, and the permission tokens of its
   * user: the user name, then each group of the user's stored memberships once, and no group of another user.
   */
  public void testTheDocumentOfAStoredProfileHasItsDatesAndItsUsersPermissionTokens() throws Exception {
    Identity identity = createUserAndIdentity("indexedExternal");
    identityManager.updateProfileProperty(identity, "firstName", "Indexed");
    identityManager.updateProfileProperty(identity, Profile.EXTERNAL, "true");
    identityManager.updateProfileProperty(identity, Profile.ENROLLMENT_DATE, "1700000000000");
    // The rows go through the thread's own EntityManager in a transaction of their own, committed
    // before create reads them.
    EntityManager em = getService(EntityManagerService.class).getEntityManager();
    em.getTransaction().begin();
    em.persist(permission(identity, "indexedExternal", "/spaces/a", "member"));
    em.persist(permission(identity, "indexedExternal", "/spaces/a", "manager"));
    em.persist(permission(identity, "indexedExternal", "/platform/externals", "member"));
    // This row carries the same identity id but another user name, so its group must not appear
    // among the tokens.
    em.persist(permission(identity, "otherUser", "/spaces/other", "member"));
    em.getTransaction().commit();

    JsonNode document = new ObjectMapper().readTree(getService(ProfileIndexingServiceConnector.class).create(identity.getId())
                                                                                                     .toJSON());

    assertEquals("Indexed", document.get("name").asString());
    assertTrue(document.get(Profile.EXTERNAL).asBoolean());
    assertEquals("1700000000000", document.get(Profile.ENROLLMENT_DATE).asString());
    // With no login, the field must be present as a JSON null; an absent field would make get
    // return null and this line throw.
    assertTrue(document.get(Profile.LAST_LOGIN_TIME).isNull());
    List<String> tokens = new ArrayList<>();
    document.get("permissions").forEach(token -> tokens.add(token.asString()));
    // The user name comes first, then the groups: "/spaces/a" is stored twice but listed once, and
    // "/platform/externals" comes before it although it was stored after it.
    assertEquals(List.of("indexedExternal", "/platform/externals", "/spaces/a"), tokens);
  }

  /**
   * Builds an entity that is not yet saved; a non-numeric identity id would make parseLong throw
   * NumberFormatException.
   */
  private static UserPermissionEntity permission(Identity identity, String userName, String groupId, String type) {
    UserPermissionEntity entity = new UserPermissionEntity();
    entity.setIdentityId(Long.parseLong(identity.getId()));
    entity.setUserName(userName);
    entity.setGroupId(groupId);
    entity.setMembershipType(type);
    return entity;
  }

}
