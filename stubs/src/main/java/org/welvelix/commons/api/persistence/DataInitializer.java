/*
 * Stand-in for the platform's initializer of the database's data: the type that its users take.
 */
package org.welvelix.commons.api.persistence;

/**
 * What gets the database's schema ready; the components that store data take it, so that they are created
 * after it. Here the schema comes from Hibernate when the persistence unit is built, so it has no member.
 */
public interface DataInitializer {
}
