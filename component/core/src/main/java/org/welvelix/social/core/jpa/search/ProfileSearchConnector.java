package org.welvelix.social.core.jpa.search;

import io.melbetro.social.identity.permission.service.UserPermissionService;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.commons.search.es.client.ElasticSearchingClient;
import org.welvelix.container.xml.InitParams;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.profile.ProfileFilter;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.node.ArrayNode;
import tools.jackson.databind.node.ObjectNode;

/**
 * Searches the profiles' index that its configuration names, by the criteria of a {@link ProfileFilter}. A viewer
 * sees the profiles that share a permission token with it: its own, and those of the users of its groups.
 */
public class ProfileSearchConnector {

  /**
   * One mapper serves every call, as a configured Jackson ObjectMapper may be shared.
   */
  private static final ObjectMapper   OBJECT_MAPPER = new ObjectMapper();

  private final ElasticSearchingClient client;

  private final UserPermissionService userPermissionService;

  private final String                index;

  /**
   * @param profilePropertyService named by the platform's configuration of this connector; the criteria searched
   *          here don't read it
   */
  public ProfileSearchConnector(InitParams initParams,
                                ElasticSearchingClient client,
                                ProfilePropertyService profilePropertyService,
                                UserPermissionService userPermissionService) {
    this.client = client;
    this.userPermissionService = userPermissionService;
    // The index name is read once, from the "index" property of "constructor.params".
    this.index = initParams.getPropertiesParam("constructor.params").getProperty("index");
  }

  /**
   * @param viewer the one who searches, null for a search of all the profiles
   * @param excludedIds the ids of the identities not to list, null for none
   * @return the ids of the identities of the page of the profiles found, in the order of the ids
   */
  public List<String> search(Identity viewer, ProfileFilter filter, List<String> excludedIds, long offset,
                             long limit) {
    ObjectNode query = query(viewer, filter, excludedIds);
    // Sorting by id keeps the pages stable: offset 20 and limit 10 give the 21st to 30th profiles.
    query.put("from", offset).put("size", limit).putArray("sort").addObject().put("id", "asc");
    List<String> ids = new ArrayList<>();
    // Each hit gives its _id. A response without hits gives an empty list.
    OBJECT_MAPPER.readTree(client.sendRequest(query.toString(), index))
                 .path("hits")
                 .path("hits")
                 .forEach(hit -> ids.add(hit.get("_id").asString()));
    return ids;
  }

  /**
   * @return how many profiles {@link #search} finds over all its pages
   */
  public int count(Identity viewer, ProfileFilter filter, List<String> excludedIds) {
    // The same query as search, without paging or sort, so the count covers every page. A missing
    // count gives 0.
    String answer = client.countRequest(query(viewer, filter, excludedIds).toString(), index);
    return OBJECT_MAPPER.readTree(answer).path("count").asInt();
  }

  private ObjectNode query(Identity viewer, ProfileFilter filter, List<String> excludedIds) {
    ObjectNode query = OBJECT_MAPPER.createObjectNode();
    ObjectNode bool = query.putObject("query").putObject("bool");
    // These clauses sit in the filter context of the bool query, which doesn't score. The order
    // comes from the id sort alone.
    ArrayNode must = bool.putArray("filter");
    ArrayNode mustNot = bool.putArray("must_not");
    // A null viewer adds no permission clause, so every profile matches. A viewer with no tokens
    // gets an empty terms list and sees no profile.
    if (viewer != null) {
      ArrayNode tokens = must.addObject().putObject("terms").putArray("permissions");
      userPermissionService.getPermissionTokens(viewer.getRemoteId()).forEach(tokens::add);
    }
    // A blank name narrows nothing. With "and", every word must match and the last one as a
    // prefix: "ada lov" finds "Ada Lovelace".
    if (filter.getName() != null && !filter.getName().isBlank()) {
      must.addObject()
          .putObject("match_bool_prefix")
          .putObject("name")
          .put("query", filter.getName().trim())
          .put("operator", "and");
    }
    if (filter.getEnrollmentStatus() != null) {
      switch (filter.getEnrollmentStatus()) {
      case ProfileFilter.ENROLLED -> exists(must, Profile.ENROLLMENT_DATE);
      case ProfileFilter.NOT_ENROLLED -> exists(mustNot, Profile.ENROLLMENT_DATE);
      // Not enrolled, but has signed in at least once.
      case ProfileFilter.NO_ENROLLMENT_POSSIBLE -> {
        exists(mustNot, Profile.ENROLLMENT_DATE);
        exists(must, Profile.LAST_LOGIN_TIME);
      }
      default -> {
        // any other status narrows nothing
      }
      }
    }
    if (filter.getConnected() != null) {
      // True requires a last login time, false requires that there be none.
      exists(filter.getConnected() ? must : mustNot, Profile.LAST_LOGIN_TIME);
    }
    if (excludedIds != null && !excludedIds.isEmpty()) {
      // The ids query matches the document id that the indexing connector sets.
      ArrayNode ids = mustNot.addObject().putObject("ids").putArray("values");
      excludedIds.forEach(ids::add);
    }
    return query;
  }

  private static void exists(ArrayNode clauses, String field) {
    clauses.addObject().putObject("exists").put("field", field);
  }

}
