/*
 * Stand-in for the platform's indexing service, which queues the documents of the search index: only the members
 * that the social module calls.
 */
package org.welvelix.commons.search.index;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Queues the documents that the indexing connectors of the search index write: the ids to index again, by the
 * type of their connector. The platform's job that sends them to the search server is not part of this module.
 */
public class IndexingService {

  private final Map<String, Set<String>> reindexQueue = new ConcurrentHashMap<>();

  /**
   * Queues the document of the id for the connector of the type, once however often it is asked for.
   */
  public void reindex(String connectorType, String id) {
    reindexQueue.computeIfAbsent(connectorType, type -> ConcurrentHashMap.newKeySet()).add(id);
  }

}
