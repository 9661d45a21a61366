/*
 * Stand-in for the platform test kit's container scopes.
 */
package org.welvelix.component.test;

/**
 * The container that a configuration unit is meant for; every scope loads into the one portal container.
 */
public enum ContainerScope {
  ROOT, PORTAL
}
