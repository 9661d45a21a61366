package org.welvelix.social.core.space;

/**
 * The spaces that a listing holds, for its viewer: those it may see, with the matches of their fields
 * (VISIBLE) or without (ALL_FILTER), those it may open (ACCESSIBLE_FILTER), those it is a member of
 * (MEMBER_FILTER).
 */
public enum SpaceListAccessType {
  /**
   * Only VISIBLE collects field matches; ACCESSIBLE_FILTER and MEMBER_FILTER narrow the index
   * search.
   */
  VISIBLE, ALL_FILTER, ACCESSIBLE_FILTER, MEMBER_FILTER
}
