/*
 * Stand-in for the platform's invalidation cache: what the nodes share of a value.
 */
package org.welvelix.services.cache.invalidation;

import java.io.Serializable;

import lombok.EqualsAndHashCode;

/**
 * The hash code of a value, all that the nodes of a cluster share of it: a node serves its own copy of the value
 * only while the shared cache holds the same hash code.
 */
@EqualsAndHashCode
public class HashCode<V> implements Serializable {

  private static final long serialVersionUID = 1L;

  private final int         hash;

  public HashCode(V value) {
    this.hash = value.hashCode();
  }

}
