package io.melbetro.social.search.model;

import java.util.List;

/**
 * The line shown under a search result for the fields that matched: the icon and the title of their
 * source, the matched fields, how many more fields matched than are shown, and the link to the source.
 */
public record SearchFieldMatches(String icon, String title, List<SearchFieldMatch> fields, int moreFields, String url) {
}
