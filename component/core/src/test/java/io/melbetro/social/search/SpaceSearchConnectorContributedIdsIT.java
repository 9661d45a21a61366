/*
 * Indexes four mocked spaces into a fresh Elasticsearch index through
 * SpaceIndexingServiceConnector. It then runs SpaceSearchConnector searches and counts against
 * that index to check how contributed ids combine with the viewer's rights, the text term and the
 * tag condition. indexSpaces builds the index once before all tests and stores the search
 * connector in a static field that every test reads; deleteIndex drops the index after them. Every
 * check goes through assertFound, which compares the sorted ids of one 20-result page and the
 * count for the same filter. All HTTP calls go through send, which rejects any path outside the
 * test index.
 */
package io.melbetro.social.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.melbetro.social.search.model.SpaceSearchFilter;
import io.melbetro.social.search.model.SpaceSearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.search.es.client.ElasticIndexingAuditTrail;
import org.welvelix.commons.search.es.client.ElasticSearchingClient;
import org.welvelix.container.configuration.ConfigurationManager;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.social.core.jpa.search.SpaceIndexingServiceConnector;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.social.metadata.MetadataService;
import org.welvelix.social.metadata.model.Metadata;
import org.welvelix.social.metadata.model.MetadataItem;
import org.welvelix.social.metadata.model.MetadataObject;
import org.welvelix.social.metadata.tag.TagService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * End-to-end check of the contributed ids against the Elasticsearch answering
 * on {@code exo.es.search.server.url} (defaults to http://127.0.0.1:9200). The
 * test creates its own index, with one shard and no replica, and deletes it
 * afterwards.
 */
public class SpaceSearchConnectorContributedIdsIT {

  /**
   * Base URL of the cluster; setting the system property replaces the local default.
   */
  private static final String       ES_URL            =
                                                        System.getProperty("exo.es.search.server.url",
                                                                           "http://127.0.0.1:9200");

  /**
   * The millisecond suffix gives each run its own index name, so an index left over from an
   * earlier run does not collide with it, and send's prefix check keeps every request on this
   * index.
   */
  private static final String       INDEX             = "d1_space_it_" + System.currentTimeMillis();

  private static final HttpClient   HTTP              = HttpClient.newHttpClient();

  /**
   * None of the display or pretty names contain this term, so a space matched by it can only come
   * in through a contributed id; aPlainNonMemberFindsTheOpenSpaceByItsNameOnly relies on that.
   */
  private static final String       VALUE_TERM        = "zzqq";

  /**
   * Only HIDDEN is built with this template id, and only the template admin's filter passes it.
   */
  private static final long         TEMPLATE_ID       = 7L;

  private static final String       HIDDEN            = "2001"; // hidden, template 7

  private static final String       OPEN              = "2002"; // private, templateless

  private static final String       OTHER_HIDDEN      = "2003"; // hidden, templateless, has a member

  private static final String       TAGGED            = "2004"; // private, one tag

  private static final String       UNKNOWN           = "999999"; // indexed by nobody

  /**
   * The metadata mock attaches this tag name to TAGGED alone.
   */
  private static final String       TAG               = "itdonetag";

  /**
   * space() makes this user a member and a manager of every space; OTHER_HIDDEN later has its
   * members replaced, so this user is a manager there but not a member.
   */
  private static final String       MEMBER            = "member";

  /**
   * space() puts this user in every space's invited list, never in the members.
   */
  private static final String       INVITED           = "invited";

  /**
   * space() puts this user in every space's pending list, never in the members.
   */
  private static final String       PENDING           = "pending";

  /**
   * This user is in no list of any space.
   */
  private static final String       OUTSIDER          = "outsider";

  private static final String       TEMPLATE_ADMIN    = "tadmin";

  private static final String       SUPER_MANAGER     = "super";

  /**
   * Set once by indexSpaces and only read by the tests, so every test searches the same four
   * documents.
   */
  private static SpaceSearchConnector searchConnector;

  @BeforeClass
  public static void indexSpaces() throws Exception { // NOSONAR
    SpaceService spaceService = mock(SpaceService.class);
    MetadataService metadataService = mock(MetadataService.class);
    // Each space is keyed by its own id; the three spaces without a template get template id 0.
    Map<String, Space> spaces = Map.of(HIDDEN, space(HIDDEN, "Orbital Hidden", "hidden", TEMPLATE_ID),
                                       OPEN, space(OPEN, "Acme Open", "private", 0),
                                       OTHER_HIDDEN, space(OTHER_HIDDEN, "Nebula Secret", "hidden", 0),
                                       TAGGED, space(TAGGED, "Tagged Board", "private", 0));
    // Replacing the members drops MEMBER from OTHER_HIDDEN, so
    // anUnopenableOrUnknownContributedIdGivesNothing can contribute an id that MEMBER may not
    // open.
    spaces.get(OTHER_HIDDEN).setMembers(new String[] { "somebody" });
    // Stubs the lookup by id for the four spaces only; any other id falls back to Mockito's
    // default answer.
    spaces.forEach((id, space) -> when(spaceService.getSpaceById(id)).thenReturn(space));
    // Only TAGGED carries a tag.
    when(metadataService.getMetadataItemsByObject(any(MetadataObject.class))).thenAnswer(invocation -> {
      MetadataObject object = invocation.getArgument(0);
      // Every space except TAGGED gets an empty list rather than null.
      return TAGGED.equals(object.getId()) ? List.of(tagItem(TAG)) : List.of();
    });

    // index the documents through the connector itself so the mapping under
    // test is the one indexing writes
    InitParams indexingParams = new InitParams();
    // The alias and the current index name both point at the test index, so the documents are
    // written where the search connector later reads.
    PropertiesParam indexingProperties = new PropertiesParam();
    indexingProperties.setName("constructor.params");
    indexingProperties.setProperty("index_alias", INDEX);
    indexingProperties.setProperty("index_current", INDEX);
    indexingParams.addParam(indexingProperties);
    SpaceIndexingServiceConnector indexingConnector =
                                                    new SpaceIndexingServiceConnector(spaceService,
                                                                                      mock(SpaceStorage.class),
                                                                                      metadataService,
                                                                                      indexingParams);
    // Creates the index from the default settings file and the mapping that the indexing connector
    // itself declares; a status of 300 or above fails the whole setup.
    send("PUT", "/" + INDEX, "{\"settings\": " + indexSettings() + ", \"mappings\": " + indexingConnector.getMapping() + "}");
    for (String id : spaces.keySet()) {
      // refresh=wait_for makes each PUT return only once the document is visible to search, so the
      // first test does not run before the documents can be found.
      send("PUT", "/" + INDEX + "/_doc/" + id + "?refresh=wait_for", indexingConnector.create(id).toJSON());
    }

    // The search connector loads its query templates through the mocked configuration manager from
    // the test classpath and targets the test index.
    searchConnector = new SpaceSearchConnector(configurationManager(),
                                               new ElasticSearchingClient(new ElasticIndexingAuditTrail()),
                                               searchParams());
  }

  @AfterClass
  public static void deleteIndex() throws Exception { // NOSONAR throws Exception as HTTP send
    // Goes through send, so the prefix check also guards this delete.
    send("DELETE", "/" + INDEX, null);
  }

  @Test
  public void aMemberFindsTheirHiddenAndOpenSpacesByAValue() {
    // MEMBER belongs to both contributed spaces, so both come back for VALUE_TERM, and the count
    // must be 2.
    assertFound(viewer(MEMBER), List.of(HIDDEN, OPEN), HIDDEN, OPEN);
  }

  @Test
  public void aTemplateAdminFindsTheHiddenSpaceOfTheirTemplateByAValue() {
    // the template admin finds HIDDEN, whose template is TEMPLATE_ID
    assertFound(new SpaceSearchFilter(TEMPLATE_ADMIN,
                                      0,
                                      null,
                                      List.of(TEMPLATE_ID),
                                      null,
                                      null,
                                      VALUE_TERM,
                                      false,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      List.of(HIDDEN)),
                HIDDEN);
  }

  @Test
  public void aSuperManagerFindsTheHiddenAndTheOpenSpaceByAValue() {
    // SUPER_MANAGER is in no list of any space; with List.of(0L) in the template-id slot and both
    // ids contributed, HIDDEN and OPEN are expected but not OTHER_HIDDEN or TAGGED.
    assertFound(new SpaceSearchFilter(SUPER_MANAGER,
                                      0,
                                      null,
                                      List.of(0L),
                                      null,
                                      null,
                                      VALUE_TERM,
                                      false,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      List.of(HIDDEN, OPEN)),
                HIDDEN,
                OPEN);
  }

  @Test
  public void aContributedHiddenSpaceIsNeverReturnedToWhoMayNotOpenIt() {
    // invited, pending and outside users may not open HIDDEN: its id gives
    // them nothing
    for (String username : List.of(INVITED, PENDING, OUTSIDER)) {
      // No expected ids means the page must be empty and the count must be 0.
      assertFound(viewer(username), List.of(HIDDEN));
    }
  }

  @Test
  public void anUnopenableOrUnknownContributedIdGivesNothing() {
    // MEMBER is not a member of OTHER_HIDDEN, and UNKNOWN has no document, so neither contributed
    // id yields a hit.
    assertFound(viewer(MEMBER), List.of(OTHER_HIDDEN, UNKNOWN));
    assertFound(viewer(OUTSIDER), List.of(OTHER_HIDDEN));
  }

  @Test
  public void aPlainNonMemberFindsTheOpenSpaceByItsNameOnly() {
    // a non-member does not find OPEN by VALUE_TERM, but finds it by its name
    assertFound(viewer(OUTSIDER), List.of());
    // "Acme" matches OPEN's display name, so the private space is found by name with no
    // contributed id at all.
    assertFound(new SpaceSearchFilter(OUTSIDER, 0, null, List.of(), null, null, "Acme", false, null, null, null, null, null,
                                      null, List.of()),
                OPEN);
  }

  /**
   * MEMBER may open both contributed spaces, yet the tag condition still drops OPEN: a contributed
   * id only widens the term match and never replaces the tag filter.
   */
  @Test
  public void aContributedIdNeverSatisfiesTheTagCondition() {
    // OPEN is contributed but carries no tag: only TAGGED, which carries TAG,
    // is found
    assertFound(new SpaceSearchFilter(MEMBER,
                                      0,
                                      null,
                                      List.of(),
                                      null,
                                      null,
                                      VALUE_TERM,
                                      false,
                                      List.of(TAG),
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      List.of(OPEN, TAGGED)),
                TAGGED);
  }

  /**
   * Checks that paging by afterId follows ascending ids rather than score, with no space repeated
   * or skipped.
   */
  @Test
  public void aKeysetWalkReachesEverySpaceOnceInTheOrderOfTheIds() {
    // OPEN's name matches, so it scores above the contributed HIDDEN, whose id is lower
    SpaceSearchFilter filter = viewer(MEMBER);
    // OPEN matches the term by name, while HIDDEN matches only through its contributed id.
    filter.setTerm("Acme");
    filter.setContributedIds(List.of(HIDDEN));
    // Starting after 0 puts every id in range; each page's id then becomes the next afterId.
    filter.setAfterId(0L);
    List<Long> walked = new ArrayList<>();
    // Pages of one result: the walk expects 2001 then 2002 and then an empty page that ends the
    // loop; a repeated id would loop again and fail the final comparison.
    for (List<SpaceSearchResult> page; !(page = searchConnector.search(filter, 0, 1)).isEmpty();) {
      walked.add(page.get(0).getId());
      filter.setAfterId(page.get(0).getId());
    }
    assertEquals(List.of(Long.valueOf(HIDDEN), Long.valueOf(OPEN)), walked);
  }

  private static void assertFound(SpaceSearchFilter filter, String... expectedIds) {
    // Both sides are sorted, so result order does not matter here; a page of 20 holds more than
    // the four indexed spaces.
    List<String> found = searchConnector.search(filter, 0, 20)
                                        .stream()
                                        .map(SpaceSearchResult::getId)
                                        .map(String::valueOf)
                                        .sorted()
                                        .toList();
    // The message names the user and the contributed ids, so a failure inside the loop over users
    // shows which case broke.
    assertEquals(filter.getUsername() + " " + filter.getContributedIds(),
                 List.of(expectedIds).stream().sorted().toList(),
                 found);
    // Requiring the count to equal the number of expected ids checks that count applies the same
    // clauses as search.
    assertEquals(filter.getUsername() + " count", expectedIds.length, searchConnector.count(filter));
  }

  private static SpaceSearchFilter viewer(String username) {
    // Base filter for the viewer: VALUE_TERM, no template ids, no tags and no contributed ids;
    // callers set the ids afterwards.
    return new SpaceSearchFilter(username, 0, null, List.of(), null, null, VALUE_TERM, false, null, null, null, null, null, null, List.of());
  }

  /**
   * Changes the given filter in place before searching, so each call should get a fresh filter
   * from viewer().
   */
  private static void assertFound(SpaceSearchFilter viewer, List<String> contributedIds, String... expectedIds) {
    viewer.setContributedIds(contributedIds);
    assertFound(viewer, expectedIds);
  }

  /**
   * The pretty name is the lowercased display name with spaces turned into underscores, for
   * example "Acme Open" becomes "acme_open".
   */
  private static Space space(String id, String displayName, String visibility, long templateId) {
    Space space = new Space();
    space.setId(id);
    space.setPrettyName(displayName.toLowerCase().replace(' ', '_'));
    space.setDisplayName(displayName);
    space.setVisibility(visibility);
    space.setRegistration("validation");
    space.setTemplateId(templateId);
    // MEMBER, INVITED and PENDING are the same on every space; only OTHER_HIDDEN's members are
    // changed after the build.
    space.setMembers(new String[] { MEMBER });
    space.setManagers(new String[] { MEMBER });
    space.setInvitedUsers(new String[] { INVITED });
    space.setPendingUsers(new String[] { PENDING });
    return space;
  }

  private static MetadataItem tagItem(String name) {
    // The metadata and the item both report the tag metadata type name, and the tag name sits on
    // the metadata.
    Metadata metadata = mock(Metadata.class);
    when(metadata.getName()).thenReturn(name);
    when(metadata.getTypeName()).thenReturn(TagService.METADATA_TYPE.getName());

    MetadataItem item = mock(MetadataItem.class);
    when(item.getMetadata()).thenReturn(metadata);
    when(item.getMetadataTypeName()).thenReturn(TagService.METADATA_TYPE.getName());
    return item;
  }

  private static ConfigurationManager configurationManager() throws Exception { // NOSONAR throws Exception as ConfigurationManager
    // Any requested path is resolved as a classpath resource of the test's class loader; an
    // unknown path gives a null stream.
    ConfigurationManager configurationManager = mock(ConfigurationManager.class);
    when(configurationManager.getInputStream(anyString()))
                                                          .thenAnswer(invocation -> SpaceSearchConnectorContributedIdsIT.class.getClassLoader()
                                                                                                                              .getResourceAsStream(invocation.getArgument(0)));
    return configurationManager;
  }

  private static InitParams searchParams() {
    InitParams params = new InitParams();
    PropertiesParam properties = new PropertiesParam();
    properties.setName("constructor.params");
    // The search connector reads the index under "index", while the indexing connector uses the
    // alias and current-index keys.
    properties.setProperty("index", INDEX);
    params.addParam(properties);
    params.addParam(valueParam("query.file.path", "spaces-search-query.json"));
    params.addParam(valueParam("count.file.path", "spaces-count-query.json"));
    return params;
  }

  private static ValueParam valueParam(String name, String value) {
    ValueParam param = new ValueParam();
    param.setName(name);
    param.setValue(value);
    return param;
  }

  private static String indexSettings() throws IOException {
    try (InputStream settings = ElasticSearchingClient.class.getClassLoader().getResourceAsStream("es-default-index-settings.json")) {
      String json = new String(settings.readAllBytes(), StandardCharsets.UTF_8);
      // Fills the placeholders in the shared settings file: one shard, no replica and 1000 for
      // max_regex.length.
      return json.replace("shard.number", "1").replace("replica.number", "0").replace("max_regex.length", "1000");
    }
  }

  private static String send(String method, String path, String body) throws IOException, InterruptedException { // NOSONAR
    // refuse to touch anything but this test's index
    assertTrue("only this test's index is touched: " + path, path.startsWith("/" + INDEX));
    HttpRequest.Builder request =
                                HttpRequest.newBuilder(URI.create(ES_URL + path))
                                           .header("Content-Type", "application/json");
    // Calls without a body, such as the DELETE, send an empty body instead of a string.
    request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    // Any status of 300 or above fails the test, and the message carries the method, the path, the
    // status and the response body.
    assertTrue(method + " " + path + " answered " + response.statusCode() + ": " + response.body(),
               response.statusCode() < 300);
    return response.body();
  }
}
