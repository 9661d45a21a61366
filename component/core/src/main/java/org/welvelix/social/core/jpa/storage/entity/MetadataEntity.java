/*
 * Maps a metadata to SOC_METADATAS, unique by type, name and audience, so MetadataDAO.findMetadata
 * matches at most one row; MetadataItemEntity rows point to it.
 */
package org.welvelix.social.core.jpa.storage.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored metadata, one a name of a type for an audience.
 */
@Entity(name = "SocMetadataEntity")
@Table(name = "SOC_METADATAS", uniqueConstraints = @UniqueConstraint(columnNames = { "TYPE", "NAME", "AUDIENCE_ID" }))
@Getter
@Setter
public class MetadataEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "METADATA_ID")
  private Long   id;

  @Column(name = "TYPE", nullable = false)
  private String type;

  @Column(name = "NAME", nullable = false)
  private String name;

  // A primitive, so an unset audience is stored as 0 rather than null.
  @Column(name = "AUDIENCE_ID", nullable = false)
  private long   audienceId;

}
