/*
 * Stand-in for the platform's base of the connectors that write a search index: only the members that the
 * social module calls.
 */
package org.welvelix.commons.search.index.impl;

import org.welvelix.commons.search.domain.Document;

/**
 * A connector that writes the documents of one type to the search index, with the mapping that it gives. The
 * platform's job that sends them to the index that the connector's configuration names is not part of this
 * module.
 */
public abstract class ElasticIndexingServiceConnector {

  /**
   * @return the mapping of the index's documents, as JSON
   */
  public abstract String getMapping();

  /**
   * @return the document of the id, null when there is nothing to index under it
   */
  public abstract Document create(String id);

}
