/*
 * Stand-in for the platform's audit trail of the search server's requests: only the members that the social
 * module calls.
 */
package org.welvelix.commons.search.es.client;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logs the requests sent to the search server: each one at debug level, with its answer's status and its time,
 * and those that the server refused as warnings.
 */
public class ElasticIndexingAuditTrail {

  private static final Log LOG = LogFactory.getLog(ElasticIndexingAuditTrail.class);

  public void audit(String action, String index, int status, long executionTime) {
    if (status >= 300) {
      LOG.warn(action + " on index " + index + " answered " + status + " in " + executionTime + " ms");
    } else if (LOG.isDebugEnabled()) {
      LOG.debug(action + " on index " + index + " answered " + status + " in " + executionTime + " ms");
    }
  }

}
