/*
 * Stand-in for the platform's document of the search index: only the members that the social module calls.
 */
package org.welvelix.commons.search.domain;

import java.util.LinkedHashMap;
import java.util.Map;

import tools.jackson.databind.ObjectMapper;

/**
 * A document that an indexing connector writes to the search index: its id and its fields, each a value or a
 * collection of values.
 */
public class Document {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  private final String              id;

  private final Map<String, Object> fields;

  public Document(String id, Map<String, Object> fields) {
    this.id = id;
    this.fields = fields;
  }

  /**
   * @return the source of the document as the search server takes it: its id beside its fields
   */
  public String toJSON() {
    Map<String, Object> source = new LinkedHashMap<>();
    source.put("id", id);
    source.putAll(fields);
    return OBJECT_MAPPER.writeValueAsString(source);
  }

}
