/*
 * Stand-in for the platform's indexing service, which queues the documents of the search index: the social module
 * names the type and calls none of its members yet.
 */
package org.welvelix.commons.search.index;

/**
 * Queues the documents that the indexing connectors of the search index write.
 */
public class IndexingService {

}
