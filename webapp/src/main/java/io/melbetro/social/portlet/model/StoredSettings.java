/*
 * Saved portlet settings: header translations by key, hidden-subspace display and a subspace
 * limit.
 */
package io.melbetro.social.portlet.model;

import java.util.Map;

public record StoredSettings(Map<String, Object> headerTranslations, boolean showHiddenSubspaces, int subspacesLimit) {

}
