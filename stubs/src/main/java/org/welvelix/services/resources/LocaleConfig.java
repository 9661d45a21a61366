/*
 * Stand-in for the platform's locale configuration: only the members that the social module calls.
 */
package org.welvelix.services.resources;

import java.util.Locale;

/**
 * A locale that the portal offers.
 */
public record LocaleConfig(Locale locale) {
}
