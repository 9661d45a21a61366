/*
 * Stand-in for the platform's base of the connectors that write a search index: only the members that the
 * social module calls.
 */
package org.welvelix.commons.search.index.impl;

import org.welvelix.commons.search.domain.Document;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;

/**
 * A connector that writes the documents of one type to the search index: the index that its configuration's
 * properties {@code index_alias} and {@code index_current} name, with the mapping that the connector gives.
 */
public abstract class ElasticIndexingServiceConnector {

  private final String indexAlias;

  private final String currentIndex;

  protected ElasticIndexingServiceConnector(InitParams initParams) {
    PropertiesParam param = initParams.getPropertiesParam("constructor.params");
    indexAlias = param.getProperty("index_alias");
    currentIndex = param.getProperty("index_current");
  }

  public String getIndexAlias() {
    return indexAlias;
  }

  public String getCurrentIndex() {
    return currentIndex;
  }

  /**
   * @return the mapping of the index's documents, as JSON
   */
  public abstract String getMapping();

  /**
   * @return the document of the id, null when there is nothing to index under it
   */
  public abstract Document create(String id);

}
