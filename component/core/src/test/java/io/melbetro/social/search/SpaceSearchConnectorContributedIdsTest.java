/*
 * Builds a SpaceSearchConnector over a mocked ElasticSearchingClient that answers every search and
 * count with an empty result. It captures the query strings the connector sends and parses them
 * with Jackson to check their JSON shape. setup wires the mocked InitParams to the index name and
 * the two query template paths before each test. theBoostIsReadFromTheConstructorParams rebuilds
 * the connector after stubbing a boost. searchQuery returns the last captured search request, and
 * assertIdClauseInTheTermSlot requires four entries in the term slot's should, with the ids and
 * the boost in the fourth.
 */
package io.melbetro.social.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.social.search.model.SpaceSearchFilter;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.commons.search.es.client.ElasticSearchingClient;
import org.welvelix.container.configuration.ConfigurationManager;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.container.xml.ValueParam;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * A no-Elasticsearch check of the search queries with contributed ids: an
 * {@code ids} clause is the fourth entry of the term slot's {@code should},
 * and it never joins the outer {@code should} of the tags.
 */
@RunWith(MockitoJUnitRunner.class)
public class SpaceSearchConnectorContributedIdsTest {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  /**
   * The stubs match only this index name through eq, so a request to any other index gets
   * Mockito's null answer.
   */
  private static final String        INDEX         = "space_alias";

  @Mock
  ConfigurationManager               configurationManager;

  @Mock
  ElasticSearchingClient             client;

  @Mock
  InitParams                         initParams;

  @Mock
  PropertiesParam                    param;

  SpaceSearchConnector               connector;

  @Before
  public void setup() throws Exception { // NOSONAR throws Exception as getInputStream
    when(initParams.getPropertiesParam("constructor.params")).thenReturn(param);
    when(param.getProperty("index")).thenReturn(INDEX);
    ValueParam searchPath = Mockito.mock(ValueParam.class);
    when(initParams.getValueParam("query.file.path")).thenReturn(searchPath);
    when(searchPath.getValue()).thenReturn("spaces-search-query.json");
    ValueParam countPath = Mockito.mock(ValueParam.class);
    when(initParams.getValueParam("count.file.path")).thenReturn(countPath);
    when(countPath.getValue()).thenReturn("spaces-count-query.json");

    when(configurationManager.getInputStream(anyString()))
                                                          .thenAnswer(invocation -> getClass().getClassLoader()
                                                                                              .getResourceAsStream(invocation.getArgument(0)));
    // Empty hits and a zero count give the connector a well-formed answer without any documents.
    when(client.sendRequest(anyString(), eq(INDEX))).thenReturn("{\"hits\":{\"hits\":[]}}");
    when(client.countRequest(anyString(), eq(INDEX))).thenReturn("{\"count\":0}");

    connector = new SpaceSearchConnector(configurationManager, client, initParams);
  }

  @Test
  public void theIdClauseIsTheFourthTermEntryUnderMustInTheFilteredBool() throws Exception { // NOSONAR for readTree
    // The ids must come back in the order given, and with no boost property the boost must be 1.
    JsonNode bool = OBJECT_MAPPER.readTree(searchQuery(filter(List.of("12", "34"), null))).get("query").get("bool");
    assertIdClauseInTheTermSlot(bool, List.of("12", "34"), 1);
    assertTrue("the permissions stay in the same bool's filter", hasPermissions(bool));
    // Without tags there is no outer should, so the ids clause has nowhere else to go.
    assertFalse("no outer should without tags", bool.has("should"));
  }

  @Test
  public void theCountCarriesTheSameIdClause() throws Exception { // NOSONAR for readTree
    // The count goes through countRequest, so its query is captured there instead of through
    // searchQuery.
    connector.count(filter(List.of("12"), null));
    ArgumentCaptor<String> query = ArgumentCaptor.forClass(String.class);
    verify(client).countRequest(query.capture(), eq(INDEX));
    JsonNode bool = OBJECT_MAPPER.readTree(query.getValue()).get("query").get("bool");
    assertIdClauseInTheTermSlot(bool, List.of("12"), 1);
    assertTrue(hasPermissions(bool));
  }

  @Test
  public void withATagTheIdClauseNeverJoinsTheOuterShould() throws Exception { // NOSONAR for readTree
    JsonNode bool = OBJECT_MAPPER.readTree(searchQuery(filter(List.of("12"), List.of("tagged")))).get("query").get("bool");
    assertIdClauseInTheTermSlot(bool, List.of("12"), 1);
    assertNotNull(bool.get("should"));
    bool.get("should")
        .forEach(clause -> assertFalse("tags only in the outer should: " + clause, clause.has("ids")));
    // With tags the outer should needs one match, which only a tag clause can give, since none of
    // its clauses has an ids entry.
    assertEquals(1, bool.get("minimum_should_match").asInt());
  }

  @Test
  public void withoutContributedIdsTheQueryIsTheTextOnly() throws Exception { // NOSONAR for readTree
    String withoutIds = searchQuery(filter(List.of(), null));
    String withNull = searchQuery(filter(null, null));
    // An empty list and null must give exactly the same query text.
    assertEquals(withoutIds, withNull);
    assertFalse(withoutIds.contains("\"ids\""));
    JsonNode should = OBJECT_MAPPER.readTree(withoutIds).get("query").get("bool").get("must").get("bool").get("should");
    // Without contributed ids the term slot keeps only its three text entries.
    assertEquals(3, should.size());
  }

  @Test
  public void anIdIsWrittenAsAJsonString() throws Exception { // NOSONAR for readTree
    // a forged id must stay a single JSON string value of the ids clause
    String forged = "1\"]}},{\"match_all\":{}}]}},\"x\":[\"";
    JsonNode bool = OBJECT_MAPPER.readTree(searchQuery(filter(List.of(forged), null))).get("query").get("bool");
    // Reading back the exact raw string as the single value shows its quotes and brackets were
    // escaped instead of ending the clause.
    assertIdClauseInTheTermSlot(bool, List.of(forged), 1);
  }

  @Test
  public void theBoostIsReadFromTheConstructorParams() throws Exception { // NOSONAR for readTree
    when(param.getProperty("contributedBoost")).thenReturn("2.5");
    // The boost is read when the connector is built, so the connector has to be rebuilt after the
    // stub.
    connector = new SpaceSearchConnector(configurationManager, client, initParams);
    JsonNode bool = OBJECT_MAPPER.readTree(searchQuery(filter(List.of("12"), null))).get("query").get("bool");
    assertIdClauseInTheTermSlot(bool, List.of("12"), 2.5);
  }

  @Test
  public void anInvalidBoostGivesTheDefault() {
    // These cases show the accepted range: null, blank, non-numeric, 0.05 and 10.5 fall back to 1,
    // while 0.1 and 10 are kept, and surrounding spaces are trimmed.
    assertEquals(1, SpaceSearchConnector.parseContributedBoost(null), 0);
    assertEquals(1, SpaceSearchConnector.parseContributedBoost(" "), 0);
    assertEquals(1, SpaceSearchConnector.parseContributedBoost("high"), 0);
    assertEquals(1, SpaceSearchConnector.parseContributedBoost("0.05"), 0);
    assertEquals(1, SpaceSearchConnector.parseContributedBoost("10.5"), 0);
    assertEquals(0.1, SpaceSearchConnector.parseContributedBoost("0.1"), 0);
    assertEquals(10, SpaceSearchConnector.parseContributedBoost(" 10 "), 0);
  }

  private String searchQuery(SpaceSearchFilter filter) {
    connector.search(filter, 0, 10);
    ArgumentCaptor<String> query = ArgumentCaptor.forClass(String.class);
    // atLeastOnce and the last value are needed because one test calls searchQuery twice, so the
    // captor also holds the earlier request.
    verify(client, atLeastOnce()).sendRequest(query.capture(), eq(INDEX));
    List<String> queries = query.getAllValues();
    return queries.get(queries.size() - 1);
  }

  private static void assertIdClauseInTheTermSlot(JsonNode bool, List<String> ids, double boost) {
    // The term slot is the bool nested under must, next to the filter that holds the permissions.
    JsonNode term = bool.get("must").get("bool");
    assertEquals("the term slot keeps minimum_should_match 1", 1, term.get("minimum_should_match").asInt());
    JsonNode should = term.get("should");
    assertEquals(4, should.size());
    JsonNode idsClause = should.get(3).get("ids");
    assertNotNull("the fourth term entry is the id clause: " + should, idsClause);
    List<String> values = new ArrayList<>();
    idsClause.get("values").forEach(value -> values.add(value.asString()));
    assertEquals(ids, values);
    assertEquals(boost, idsClause.get("boost").asDouble(), 0);
  }

  private static boolean hasPermissions(JsonNode bool) {
    // Returns true on the first filter clause that has a terms entry on permissions.
    for (JsonNode clause : bool.get("filter")) {
      JsonNode terms = clause.get("terms");
      if (terms != null && terms.has("permissions")) {
        return true;
      }
    }
    return false;
  }

  private static SpaceSearchFilter filter(List<String> contributedIds, List<String> tagNames) {
    // The same user, term "acme" and other fields for every test, so queries differ only in their
    // tags and contributed ids.
    return new SpaceSearchFilter("viewer",
                                 1,
                                 null,
                                 List.of(),
                                 null,
                                 null,
                                 "acme",
                                 false,
                                 tagNames,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 contributedIds);
  }

}
