/*
 * Indexes five profiles into a fresh Elasticsearch index, then checks that ProfileSearchConnector
 * lists and counts the expected ones for several enrollment status and connected filters. The
 * profiles differ only in the external flag, the enrollment date and the login time. Setup runs in
 * a fixed order: mocks, then an indexing connector that supplies the mapping and the document
 * bodies, then index creation, then each document, then a search connector on the same index. The
 * index is dropped after all tests. Every HTTP call goes through send, so any answer of 300 or
 * more fails the run.
 */
package org.welvelix.social.core.jpa.search;

import io.melbetro.social.identity.permission.service.UserPermissionService;
import io.melbetro.social.translation.service.TranslationService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.search.es.client.ElasticIndexingAuditTrail;
import org.welvelix.commons.search.es.client.ElasticSearchingClient;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.portal.config.UserACL;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.jpa.storage.dao.ConnectionDAO;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * Runs profile search criterias against a real Elasticsearch node.
 * <p>
 * Point the test to a server with {@code -Dexo.es.search.server.url=http://...},
 * it defaults on {@code http://127.0.0.1:9200}.
 */
public class ProfileSearchConnectorElasticsearchIT {

  private static final String    ES_URL      = System.getProperty("exo.es.search.server.url",
                                                                  "http://127.0.0.1:9200");

  /**
   * The timestamp suffix gives each run its own index, so documents left by an earlier run are
   * never searched.
   */
  private static final String    INDEX       = "profile_it_" + System.currentTimeMillis();

  /**
   * Base time for the enrollment and login offsets, read once so every profile is measured from
   * the same instant.
   */
  private static final long      NOW         = System.currentTimeMillis();

  private static final HttpClient HTTP       = HttpClient.newHttpClient();

  /**
   * Used both as identity ids and as document ids; the names ending in EXT are built with the
   * external property, those ending in INT without it.
   */
  private static final String    ALICE_INT   = "1001";

  private static final String    BOB_EXT     = "1002";

  private static final String    CAROL_EXT   = "1003";

  private static final String    DAVE_EXT    = "1004";

  private static final String    ERIN_INT    = "1005";

  /**
   * Shared by every test and built only once the documents are indexed.
   */
  private static ProfileSearchConnector searchConnector;

  @BeforeClass
  public static void indexProfiles() throws Exception {
    ProfilePropertyService profilePropertyService = Mockito.mock(ProfilePropertyService.class);
    Mockito.when(profilePropertyService.getPropertySettings()).thenReturn(Collections.emptyList());

    IdentityManager identityManager = Mockito.mock(IdentityManager.class);
    UserPermissionService userPermissionService = Mockito.mock(UserPermissionService.class);
    Mockito.when(userPermissionService.getPermissionTokens(ArgumentMatchers.anyString())).thenReturn(Collections.emptyList());

    // Offsets in milliseconds: Carol enrolled one hour ago (3,600,000) and never logged in; Dave
    // logged in two hours ago (7,200,000) and never enrolled; Erin enrolled one day ago
    // (86,400,000) and logged in one hour ago. Alice and Bob have neither value.
    Map<String, Identity> identities = Map.of(
                            ALICE_INT, identity(ALICE_INT, "alice.int", false, null, null),
                            BOB_EXT,   identity(BOB_EXT,   "bob.ext",   true,  null, null),
                            CAROL_EXT, identity(CAROL_EXT, "carol.ext", true,  NOW - 3_600_000, null),
                            DAVE_EXT,  identity(DAVE_EXT,  "dave.ext",  true,  null, NOW - 7_200_000),
                            ERIN_INT,  identity(ERIN_INT,  "erin.int",  false, NOW - 86_400_000, NOW - 3_600_000));
    // The indexing connector resolves each id through getIdentity, so every id needs its own stub.
    identities.forEach((id, identity) -> Mockito.when(identityManager.getIdentity(id)).thenReturn(identity));

    InitParams indexingParams = new InitParams();
    PropertiesParam indexingProperties = new PropertiesParam();
    indexingProperties.setName("constructor.params");
    // The alias and the current index both name the test index, so every write lands where the
    // search connector reads.
    indexingProperties.setProperty("index_alias", INDEX);
    indexingProperties.setProperty("index_current", INDEX);
    indexingParams.addParam(indexingProperties);

    ProfileIndexingServiceConnector indexingConnector =
                                                      new ProfileIndexingServiceConnector(indexingParams,
                                                                                          identityManager,
                                                                                          Mockito.mock(IdentityDAO.class),
                                                                                          Mockito.mock(ConnectionDAO.class),
                                                                                          profilePropertyService,
                                                                                          Mockito.mock(TranslationService.class),
                                                                                          Mockito.mock(UserACL.class),
                                                                                          userPermissionService);
    // The index is created with the connector's mapping before any document arrives, so the fields
    // are not mapped dynamically from the first document.
    send("PUT", "/" + INDEX, "{\"settings\": " + indexSettings() + ", \"mappings\": "
        + indexingConnector.getMapping() + "}");
    // The document body for each id comes from the indexing connector, built from the stubbed
    // identity.
    for (String id : identities.keySet()) {
      // refresh=wait_for makes the documents searchable as soon as the request returns
      send("PUT", "/" + INDEX + "/_doc/" + id + "?refresh=wait_for", indexingConnector.create(id).toJSON());
    }

    InitParams searchParams = new InitParams();
    PropertiesParam searchProperties = new PropertiesParam();
    searchProperties.setName("constructor.params");
    // Same index name as on the indexing side.
    searchProperties.setProperty("index", INDEX);
    searchParams.addParam(searchProperties);
    searchConnector = new ProfileSearchConnector(searchParams,
                                                 new ElasticSearchingClient(new ElasticIndexingAuditTrail()),
                                                 profilePropertyService,
                                                 userPermissionService);
  }

  @AfterClass
  public static void deleteIndex() throws Exception {
    // Removes this run's index from the server.
    send("DELETE", "/" + INDEX, null);
  }

  @Test
  public void testNotEnrolledNeverConnectedListsExternalAccounts() {
    // Alice and Bob are the two profiles with neither an enrollment date nor a login time; Dave is
    // left out by his login time, Erin by both values.
    assertListed(filter("notEnrolled", false), ALICE_INT, BOB_EXT);
  }

  @Test
  public void testEnrolledNeverConnectedListsExternalAccounts() {
    // Carol is the only profile with an enrollment date and no login time; Erin also has an
    // enrollment date but has logged in.
    assertListed(filter("enrolled", false), CAROL_EXT);
  }

  @Test
  public void testNoEnrollmentPossibleAddsNoExternalAccount() {
    // With connected left null, Dave, the one profile with a login time and no enrollment date, is
    // the only one expected.
    assertListed(filter("noEnrollmentPossible", null), DAVE_EXT);
  }

  private static void assertListed(ProfileFilter filter, String... expectedIds) {
    // A window of 0 and 20 is wider than the five indexed profiles, so paging cannot hide a match.
    List<String> listed = searchConnector.search(null, filter, null, 0, 20);
    // Both lists are sorted, so the order of the hits does not matter.
    Assert.assertEquals(List.of(expectedIds).stream().sorted().toList(), listed.stream().sorted().toList());
    // Count and listing have to agree
    Assert.assertEquals(expectedIds.length, searchConnector.count(null, filter, null));
  }

  private static ProfileFilter filter(String enrollmentStatus, Boolean connected) {
    ProfileFilter filter = new ProfileFilter();
    // Matches the first name every profile here is given.
    filter.setName("itpending");
    filter.setEnrollmentStatus(enrollmentStatus);
    filter.setConnected(connected);
    return filter;
  }

  /**
   * Optional properties are set only when given, so a profile without a date has no such property
   * at all instead of an empty one; dates are stored as millisecond strings.
   */
  private static Identity identity(String id, String username, boolean external, Long enrollmentDate, Long lastLoginTime) {
    Identity identity = new Identity("organization", username);
    identity.setId(id);
    Profile profile = new Profile(identity);
    profile.setProperty("firstName", "Itpending");
    profile.setProperty("lastName", username);
    profile.setProperty("email", username + "@example.com");
    if (external) {
      profile.setProperty("external", "true");
    }
    if (enrollmentDate != null) {
      profile.setProperty("enrollmentDate", String.valueOf(enrollmentDate));
    }
    if (lastLoginTime != null) {
      profile.setProperty("lastLoginTime", String.valueOf(lastLoginTime));
    }
    identity.setProfile(profile);
    return identity;
  }

  /**
   * Reads the default index settings bundled with the search client and fills their placeholders;
   * one shard with no replica lets a single node hold the whole index.
   */
  private static String indexSettings() throws IOException {
    try (InputStream settings = ElasticSearchingClient.class.getClassLoader()
                                                            .getResourceAsStream("es-default-index-settings.json")) {
      String json = new String(settings.readAllBytes(), StandardCharsets.UTF_8);
      // One shard, no replica
      return json.replace("shard.number", "1").replace("replica.number", "0").replace("max_regex.length", "1000");
    }
  }

  /**
   * A null body sends no body, as for the DELETE; the failure message carries the method, path,
   * status and server answer.
   */
  private static String send(String method, String path, String body) throws IOException, InterruptedException {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(ES_URL + path))
                                             .header("Content-Type", "application/json");
    request.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                                        : HttpRequest.BodyPublishers.ofString(body));
    HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    Assert.assertTrue(method + " " + path + " answered " + response.statusCode() + ": " + response.body(),
                      response.statusCode() < 300);
    return response.body();
  }

}
