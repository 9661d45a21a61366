package io.melbetro.social.search.model;

import java.util.List;

import org.welvelix.social.core.search.Sorting;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The criteria of a search of the spaces' index, for a viewer: the spaces that it may see, or only those that
 * it may open ({@code accessible}), narrowed by the other criteria; a null or zero criterion narrows nothing.
 * The term is searched in the display names; the contributed ids are the spaces whose other fields match it,
 * found by the search's contributors; a space that carries one of the tags is kept.
 */
@Data
@AllArgsConstructor
public class SpaceSearchFilter {

  /**
   * The first permission token, and the value that the membership field must hold.
   */
  private String       username;

  /** Only the spaces created from this template */
  private long         templateId;

  /** Only the spaces where the viewer is in this field: members, managers, invited or pending */
  private String       membership;

  /** The templates whose hidden spaces the viewer administers, 0 standing for all of them */
  private List<Long>   managedTemplateIds;

  private Sorting      sorting;

  /** Only the spaces after this id */
  private Long         afterId;

  /**
   * Trimmed before use; a blank term lists the spaces by the filters and tags only.
   */
  private String       term;

  /**
   * False also lets the spaces that everyone may see through.
   */
  private boolean      accessible;

  private List<String> tagNames;

  private String       visibility;

  private String       registration;

  private String       prettyName;

  /**
   * Null narrows nothing; an empty list matches no space.
   */
  private List<String> spaceIds;

  private List<String> excludedSpaceIds;

  private List<String> contributedIds;

}
