package org.welvelix.social.core.jpa.storage.dao;

/**
 * The DAO of the connections between identities. This module stores no connection, so it holds no query: the
 * indexing of the profiles takes it as the platform's configuration of that connector names it.
 */
public class ConnectionDAO {
}
