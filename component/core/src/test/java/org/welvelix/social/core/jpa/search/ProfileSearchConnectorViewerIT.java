/*
 * Builds a real index on a running search server and searches it. The indexing connector works
 * from mocked identities and permission tokens, and produces the index mapping and three
 * documents, which send PUTs over plain HTTP. A ProfileSearchConnector pointed at that index then
 * answers the test's searches by name through ElasticSearchingClient. indexProfiles sets the
 * static searchConnector and ann before any test, and deleteIndex drops the index after all of
 * them. The server must be reachable, or the class setup fails.
 */
package org.welvelix.social.core.jpa.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.melbetro.social.identity.permission.service.UserPermissionService;
import io.melbetro.social.translation.service.TranslationService;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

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
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The viewer's permission tokens, the excluded ids and the pages of the profiles' search, against the search server
 * of {@code exo.es.search.server.url} (http://127.0.0.1:9200 by default), in an index of its own.
 */
public class ProfileSearchConnectorViewerIT {

  /**
   * Read once when the class loads; a -D system property given to the test JVM overrides it.
   */
  private static final String          ES_URL = System.getProperty("exo.es.search.server.url", "http://127.0.0.1:9200");

  /**
   * The millisecond suffix gives each run its own index name.
   */
  private static final String          INDEX  = "profile_viewer_it_" + System.currentTimeMillis();

  private static final HttpClient      HTTP   = HttpClient.newHttpClient();

  /**
   * Set by indexProfiles and used by the test.
   */
  private static ProfileSearchConnector searchConnector;

  /**
   * The viewer of the searches; her tokens are "ann" and "/spaces/a".
   */
  private static Identity              ann;

  @BeforeClass
  public static void indexProfiles() throws Exception {
    // ann and ben share a space, cid is in another one
    UserPermissionService permissions = mock(UserPermissionService.class);
    // The same mock goes to both connectors, so the tokens written into the documents and the
    // viewer's tokens both come from these three stubs.
    when(permissions.getPermissionTokens("ann")).thenReturn(List.of("ann", "/spaces/a"));
    when(permissions.getPermissionTokens("ben")).thenReturn(List.of("ben", "/spaces/a"));
    when(permissions.getPermissionTokens("cid")).thenReturn(List.of("cid", "/spaces/c"));
    IdentityManager identityManager = mock(IdentityManager.class);
    // Each call stubs getIdentity(id), so indexing.create(id) below can resolve 3001 to 3003; ben
    // and cid are needed only through the mock.
    ann = identity(identityManager, "3001", "ann");
    identity(identityManager, "3002", "ben");
    identity(identityManager, "3003", "cid");
    // The other dependencies are Mockito mocks, whose unstubbed calls return null, zero or empty
    // values.
    ProfileIndexingServiceConnector indexing = new ProfileIndexingServiceConnector(new InitParams(),
                                                                                   identityManager,
                                                                                   mock(IdentityDAO.class),
                                                                                   mock(ConnectionDAO.class),
                                                                                   mock(ProfilePropertyService.class),
                                                                                   mock(TranslationService.class),
                                                                                   mock(UserACL.class),
                                                                                   permissions);
    String settings;
    // The settings template is loaded from the classpath through ElasticSearchingClient's class
    // loader, and try-with-resources closes the stream; a missing resource would leave stream null
    // and fail on readAllBytes.
    try (InputStream stream = ElasticSearchingClient.class.getClassLoader()
                                                          .getResourceAsStream("es-default-index-settings.json")) {
      // The placeholders are replaced as plain text: one shard and no replica, which suits a
      // server of one node.
      settings = new String(stream.readAllBytes(), StandardCharsets.UTF_8).replace("shard.number", "1")
                                                                          .replace("replica.number", "0")
                                                                          .replace("max_regex.length", "1000");
    }
    // An empty path targets the index itself, so this PUT creates it with the settings and the
    // connector's mapping in one body.
    send("PUT", "", "{\"settings\": " + settings + ", \"mappings\": " + indexing.getMapping() + "}");
    for (String id : List.of("3001", "3002", "3003")) {
      // refresh=wait_for holds each answer until the document can be searched, so the test needs
      // no separate refresh.
      send("PUT", "/_doc/" + id + "?refresh=wait_for", indexing.create(id).toJSON());
    }
    // The search connector reads its index name from the "index" property of a properties param
    // named "constructor.params".
    InitParams params = new InitParams();
    PropertiesParam properties = new PropertiesParam();
    properties.setName("constructor.params");
    properties.setProperty("index", INDEX);
    params.addParam(properties);
    searchConnector = new ProfileSearchConnector(params,
                                                 new ElasticSearchingClient(new ElasticIndexingAuditTrail()),
                                                 mock(ProfilePropertyService.class),
                                                 permissions);
  }

  @AfterClass
  public static void deleteIndex() throws Exception {
    // A null body is sent as an empty one. If setup failed before the index existed, this DELETE
    // gets an error status and the assertion in send fails here too.
    send("DELETE", "", null);
  }

  @Test
  public void testAViewerListsTheProfilesThatShareATokenWithItButTheExcludedOnes() {
    ProfileFilter filter = new ProfileFilter();
    // All three first names are "Itviewer", so the assertions require the name match to ignore
    // case.
    filter.setName("itviewer");
    // ann shares "/spaces/a" with ben, and her own profile holds her "ann" token; cid's tokens
    // "cid" and "/spaces/c" share none of hers, so 3003 is left out.
    assertEquals(List.of("3001", "3002"), searchConnector.search(ann, filter, null, 0, 20));
    // Excluding 3001 leaves only ben's profile.
    assertEquals(List.of("3002"), searchConnector.search(ann, filter, List.of("3001"), 0, 20));
    // The count applies the same exclusion, so it matches the single-entry page.
    assertEquals(1, searchConnector.count(ann, filter, List.of("3001")));
    // without a viewer, every profile, a page in the order of the ids
    assertEquals(List.of("3002"), searchConnector.search(null, filter, null, 1, 1));
    assertEquals(3, searchConnector.count(null, filter, null));
  }

  private static Identity identity(IdentityManager identityManager, String id, String userName) {
    Identity identity = new Identity("organization", userName);
    identity.setId(id);
    Profile profile = new Profile(identity);
    profile.setProperty("firstName", "Itviewer");
    identity.setProfile(profile);
    when(identityManager.getIdentity(id)).thenReturn(identity);
    return identity;
  }

  /**
   * For example, the path "/_doc/3001?refresh=wait_for" is appended after ES_URL, a slash and
   * INDEX.
   */
  private static void send(String method, String path, String body) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(ES_URL + "/" + INDEX + path))
                                     .header("Content-Type", "application/json")
                                     .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                                                                  : HttpRequest.BodyPublishers.ofString(body))
                                     .build();
    HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    // Any status of 300 or more fails the call, and the message gives the method, path, status and
    // body.
    assertTrue(method + " " + path + " answered " + response.statusCode() + ": " + response.body(),
               response.statusCode() < 300);
  }

}
