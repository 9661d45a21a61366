/*
 * Stand-in for the platform's client of the search server: only the members that the social module calls.
 */
package org.welvelix.commons.search.es.client;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Sends the search and count queries to the search server at the property {@code exo.es.search.server.url}
 * (http://127.0.0.1:9200 by default) and gives its answers.
 */
public class ElasticSearchingClient {

  private static final HttpClient         HTTP = HttpClient.newHttpClient();

  private final ElasticIndexingAuditTrail auditTrail;

  public ElasticSearchingClient(ElasticIndexingAuditTrail auditTrail) {
    this.auditTrail = auditTrail;
  }

  /**
   * @return the server's answer to the search of the index
   * @throws IllegalStateException when the server can't be reached or refuses the query
   */
  public String sendRequest(String esQuery, String index) {
    return send("_search", esQuery, index);
  }

  /**
   * @return the server's answer to the count of the index
   * @throws IllegalStateException when the server can't be reached or refuses the query
   */
  public String countRequest(String esQuery, String index) {
    return send("_count", esQuery, index);
  }

  private String send(String action, String esQuery, String index) {
    String url = System.getProperty("exo.es.search.server.url", "http://127.0.0.1:9200");
    HttpRequest request = HttpRequest.newBuilder(URI.create(url + "/" + index + "/" + action))
                                     .header("Content-Type", "application/json")
                                     .POST(HttpRequest.BodyPublishers.ofString(esQuery))
                                     .build();
    long start = System.currentTimeMillis();
    try {
      HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
      auditTrail.audit(action, index, response.statusCode(), System.currentTimeMillis() - start);
      if (response.statusCode() >= 300) {
        throw new IllegalStateException(action + " on index " + index + " answered " + response.statusCode() + ": "
            + response.body());
      }
      return response.body();
    } catch (IOException e) {
      throw new IllegalStateException("The search server at " + url + " can't be reached", e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while sending " + action + " on index " + index, e);
    }
  }

}
