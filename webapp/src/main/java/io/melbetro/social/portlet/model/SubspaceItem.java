/*
 * Carries one subspace for display: its identifiers, avatar URL and visibility, plus flags for
 * membership and invitation.
 */
package io.melbetro.social.portlet.model;

public record SubspaceItem(String id,
                           String displayName,
                           String prettyName,
                           String avatarUrl,
                           String visibility,
                           boolean isMember,
                           boolean isInvited) {

}
