package io.melbetro.social.search.model;

/**
 * A field that matched a search: its label, and its value with the matched term marked.
 */
public record SearchFieldMatch(String label, String value) {
}
