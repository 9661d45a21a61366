/*
 * Stand-in for the platform's Spring kernel bridge, the base class of the Spring Boot applications
 * that run inside the portal container.
 */
package io.melbetro.spring.kernel;

/**
 * The base class of an application of the portal; the portal starts the application of its subclass.
 */
public abstract class PortalApplicationContextInitializer {

}
