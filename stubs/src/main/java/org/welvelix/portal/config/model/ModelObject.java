/*
 * Stand-in for the portal's layout model: what the parts of a layout share.
 */
package org.welvelix.portal.config.model;

/**
 * A part of a page's layout: a container, or an application window.
 */
public abstract class ModelObject {
}
