/*
 * Maps a space to SOC_SPACES, with its members, managers, invited and pending users each kept as
 * user ids in their own side table and loaded with the space. SpaceDAO filters spaces by
 * membership, visibility and template, searches and sorts them by display name, and pages them by
 * id.
 */
package org.welvelix.social.core.jpa.storage.entity;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored space, with the users of each of its memberships.
 */
@Entity(name = "SocSpaceEntity")
@Table(name = "SOC_SPACES")
@Getter
@Setter
public class SpaceEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "SPACE_ID")
  private Long        id;

  @Column(name = "PRETTY_NAME", nullable = false, unique = true)
  private String      prettyName;

  /**
   * SpaceDAO matches a lower-cased search term anywhere in the lower-cased value, and sorts by it
   * when title sorting is chosen.
   */
  @Column(name = "DISPLAY_NAME", nullable = false)
  private String      displayName;

  /**
   * Compared with Space.HIDDEN to decide which spaces a viewer who is not a member may list.
   */
  @Column(name = "VISIBILITY", nullable = false)
  private String      visibility;

  @Column(name = "REGISTRATION", nullable = false)
  private String      registration;

  @Column(name = "TEMPLATE_ID", nullable = false)
  private long        templateId;

  /**
   * Queried with MEMBER OF to find the spaces a user belongs to.
   */
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "SOC_SPACES_MEMBERS", joinColumns = @JoinColumn(name = "SPACE_ID"))
  @Column(name = "USER_ID")
  private Set<String> members  = new HashSet<>();

  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "SOC_SPACES_MANAGERS", joinColumns = @JoinColumn(name = "SPACE_ID"))
  @Column(name = "USER_ID")
  private Set<String> managers = new HashSet<>();

  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "SOC_SPACES_INVITED", joinColumns = @JoinColumn(name = "SPACE_ID"))
  @Column(name = "USER_ID")
  private Set<String> invited  = new HashSet<>();

  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "SOC_SPACES_PENDING", joinColumns = @JoinColumn(name = "SPACE_ID"))
  @Column(name = "USER_ID")
  private Set<String> pending  = new HashSet<>();

}
