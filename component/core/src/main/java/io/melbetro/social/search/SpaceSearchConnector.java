package io.melbetro.social.search;

import io.melbetro.social.search.model.SpaceSearchFilter;
import io.melbetro.social.search.model.SpaceSearchResult;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.welvelix.commons.search.es.client.ElasticSearchingClient;
import org.welvelix.container.configuration.ConfigurationManager;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.social.core.jpa.search.SpaceIndexingServiceConnector;
import org.welvelix.social.core.search.Sorting;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Searches the spaces' index with the query templates that its configuration names: the viewer's permission
 * tokens and the other criteria filter the spaces, and the term slot holds the text entries of the templates,
 * then the contributed ids, so that a contributed space is found only where the filter lets the viewer see it.
 * Tags make an outer condition that a contributed id never satisfies.
 */
public class SpaceSearchConnector {

  private static final ObjectMapper OBJECT_MAPPER            = new ObjectMapper();

  /**
   * Every placeholder in a template must be one of the keys that query sets, or its replacement
   * fails.
   */
  private static final Pattern      PLACEHOLDER              = Pattern.compile("@(\\w+)@");

  private static final double       DEFAULT_CONTRIBUTED_BOOST = 1;

  private final ElasticSearchingClient client;

  private final String              index;

  private final double              contributedBoost;

  private final String              searchQuery;

  private final String              countQuery;

  public SpaceSearchConnector(ConfigurationManager configurationManager,
                              ElasticSearchingClient client,
                              InitParams initParams) {
    this.client = client;
    PropertiesParam param = initParams.getPropertiesParam("constructor.params");
    this.index = param.getProperty("index");
    // For example "3" gives 3, " 2.5 " gives 2.5, "0.05", "abc" and NaN give 1.
    this.contributedBoost = parseContributedBoost(param.getProperty("contributedBoost"));
    this.searchQuery = read(configurationManager, initParams.getValueParam("query.file.path").getValue());
    this.countQuery = read(configurationManager, initParams.getValueParam("count.file.path").getValue());
  }

  /**
   * @return whether an index is configured to search
   */
  public boolean isEnabled() {
    return index != null && !index.isBlank();
  }

  public List<SpaceSearchResult> search(SpaceSearchFilter filter, long offset, long limit) {
    // Each hit's _id must parse as a long, or the search throws.
    JsonNode answer = OBJECT_MAPPER.readTree(client.sendRequest(query(searchQuery, filter, offset, limit), index));
    List<SpaceSearchResult> results = new ArrayList<>();
    answer.path("hits")
          .path("hits")
          .forEach(hit -> results.add(new SpaceSearchResult(Long.parseLong(hit.get("_id").asString()))));
    return results;
  }

  public int count(SpaceSearchFilter filter) {
    // The count query has no paging, so offset and limit are 0.
    return OBJECT_MAPPER.readTree(client.countRequest(query(countQuery, filter, 0, 0), index)).path("count").asInt();
  }

  /**
   * @return the boost of the contributed ids: the value, trimmed, when it is a number from 0.1 to 10, else 1
   */
  public static double parseContributedBoost(String value) {
    try {
      double boost = value == null ? DEFAULT_CONTRIBUTED_BOOST : Double.parseDouble(value.trim());
      return boost >= 0.1 && boost <= 10 ? boost : DEFAULT_CONTRIBUTED_BOOST;
    } catch (NumberFormatException e) {
      return DEFAULT_CONTRIBUTED_BOOST;
    }
  }

  private String query(String template, SpaceSearchFilter filter, long offset, long limit) {
    String term = filter.getTerm() == null ? "" : filter.getTerm().trim();
    Map<String, String> values = new HashMap<>();
    values.put("offset", String.valueOf(offset));
    values.put("limit", String.valueOf(limit));
    values.put("filters", String.join(",", filters(filter)));
    // Written as a quoted and escaped JSON string, so the template places it without quotes.
    values.put("term", json(term));
    // without a term, the text entries are not asked for (the term slot's match_all filter then matches every
    // space): the filters and the tags make the listing
    values.put("term_minimum", term.isEmpty() ? "0" : "1");
    values.put("contributed_ids", contributedIds(filter.getContributedIds()));
    values.put("tags", tags(filter.getTagNames()));
    // a keyset walk goes on after an id, so it lists in the order of the ids
    values.put("sort", filter.getAfterId() != null ? "{\"id\":\"asc\"}," : sort(filter.getSorting()));
    // one pass, so that no placeholder is read inside a value
    return PLACEHOLDER.matcher(template)
                      .replaceAll(placeholder -> Matcher.quoteReplacement(values.get(placeholder.group(1))));
  }

  /**
   * @return the entry of the term slot that adds the contributed ids, after its text entries
   */
  private String contributedIds(List<String> ids) {
    if (ids == null || ids.isEmpty()) {
      return "";
    }
    // The leading comma follows the text entries. For example ids ["3","7"] with boost 2 give
    // ,{"ids":{"values":["3","7"],"boost":2.0}}.
    return ",{\"ids\":{\"values\":" + json(ids) + ",\"boost\":" + contributedBoost + "}}";
  }

  /**
   * @return the outer condition that a space carries one of the tags
   */
  private static String tags(List<String> tagNames) {
    if (tagNames == null || tagNames.isEmpty()) {
      return "";
    }
    String clauses = tagNames.stream().map(tag -> term("tags", tag)).collect(Collectors.joining(","));
    // The leading comma joins this to the outer bool of the template.
    return ",\"should\":[" + clauses + "],\"minimum_should_match\":1";
  }

  /**
   * @return the sort that comes before relevance: by title; the index knows no visits, so a listing by last
   *         visit is sorted by relevance
   */
  private static String sort(Sorting sorting) {
    if (sorting == null || sorting.getSortBy() != Sorting.SortBy.TITLE) {
      return "";
    }
    // The trailing comma is there because relevance follows in the template; the after-id sort
    // ends the same way.
    return "{\"displayName.raw\":\"" + (sorting.getOrderBy() == Sorting.OrderBy.DESC ? "desc" : "asc") + "\"},";
  }

  private static List<String> filters(SpaceSearchFilter filter) {
    // The user name is always a permission token; List.of throws when it is null.
    List<String> tokens = new ArrayList<>(List.of(filter.getUsername()));
    if (!filter.isAccessible()) {
      // Not asking for accessible spaces adds the token of spaces that everyone may see.
      tokens.add(SpaceIndexingServiceConnector.EVERYONE);
    }
    if (filter.getManagedTemplateIds() != null) {
      filter.getManagedTemplateIds()
            .forEach(templateId -> tokens.add(SpaceIndexingServiceConnector.templateToken(templateId)));
    }
    List<String> filters = new ArrayList<>();
    filters.add(terms("permissions", tokens));
    // A template id of 0 or less filters nothing.
    if (filter.getTemplateId() > 0) {
      filters.add(term("templateId", filter.getTemplateId()));
    }
    if (filter.getMembership() != null) {
      // The membership names the field; the user name is the value it must hold.
      filters.add(term(filter.getMembership(), filter.getUsername()));
    }
    if (filter.getAfterId() != null) {
      filters.add("{\"range\":{\"id\":{\"gt\":" + filter.getAfterId() + "}}}");
    }
    if (filter.getVisibility() != null) {
      filters.add(term("visibility", filter.getVisibility()));
    }
    if (filter.getRegistration() != null) {
      filters.add(term("registration", filter.getRegistration()));
    }
    if (filter.getPrettyName() != null) {
      filters.add(term("prettyName", filter.getPrettyName()));
    }
    // A non-null but empty list matches no space; excluded ids are added only when there are some.
    if (filter.getSpaceIds() != null) {
      filters.add(terms("_id", filter.getSpaceIds()));
    }
    if (filter.getExcludedSpaceIds() != null && !filter.getExcludedSpaceIds().isEmpty()) {
      filters.add("{\"bool\":{\"must_not\":" + terms("_id", filter.getExcludedSpaceIds()) + "}}");
    }
    return filters;
  }

  private static String term(String field, Object value) {
    return "{\"term\":{" + json(field) + ":" + json(value) + "}}";
  }

  private static String terms(String field, List<?> values) {
    return "{\"terms\":{" + json(field) + ":" + json(values) + "}}";
  }

  private static String json(Object value) {
    return OBJECT_MAPPER.writeValueAsString(value);
  }

  private static String read(ConfigurationManager configurationManager, String path) {
    try (InputStream stream = configurationManager.getInputStream(path)) {
      // Templates are read as UTF-8.
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new IllegalStateException("The query template " + path + " can't be read", e);
    }
  }

}
