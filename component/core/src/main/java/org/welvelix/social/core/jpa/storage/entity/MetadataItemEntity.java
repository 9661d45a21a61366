/*
 * Maps a metadata item to SOC_METADATA_ITEMS: a required link to its metadata, the object it is
 * attached to, named by type and id, its creator, and a map of properties. The properties are
 * stored as large text in a side table and load with the item. MetadataItemDAO lists an object's
 * items in ascending id order, optionally only those whose metadata has a given type.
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
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.Table;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored metadata item: its metadata attached to an object, with its properties.
 */
@Entity(name = "SocMetadataItemEntity")
@Table(name = "SOC_METADATA_ITEMS")
@Getter
@Setter
public class MetadataItemEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "METADATA_ITEM_ID")
  private Long                id;

  /**
   * Required, and fetched eagerly as JPA does by default for a many-to-one; MetadataItemDAO
   * filters on its type.
   */
  @ManyToOne(optional = false)
  @JoinColumn(name = "METADATA_ID")
  private MetadataEntity      metadata;

  @Column(name = "OBJECT_TYPE", nullable = false)
  private String              objectType;

  @Column(name = "OBJECT_ID", nullable = false)
  private String              objectId;

  @Column(name = "CREATOR_ID", nullable = false)
  private long                creatorId;

  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "SOC_METADATA_ITEMS_PROPERTIES", joinColumns = @JoinColumn(name = "METADATA_ITEM_ID"))
  @MapKeyColumn(name = "NAME")
  @Lob
  @Column(name = "PROPERTY_VALUE")
  private Map<String, String> properties = new HashMap<>();

}
