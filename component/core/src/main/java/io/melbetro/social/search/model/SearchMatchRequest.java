package io.melbetro.social.search.model;

import java.util.List;
import java.util.Locale;

import org.welvelix.services.security.Identity;

/**
 * What a search asks of its contributors: the viewer, the searched term, the spaces that it is limited to
 * (none for all), how many ids it needs, and the viewer's locale.
 */
public record SearchMatchRequest(Identity viewer, String term, List<String> spaceIds, int limit, Locale locale) {
}
