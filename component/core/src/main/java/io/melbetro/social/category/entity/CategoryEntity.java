/*
 * Maps a category to the table SOC_CATEGORIES under the entity name SocCategoryEntity, the name
 * that the queries of CategoryDAO use; its link permissions are kept in a table of their own, one
 * row per permission keyed by CATEGORY_ID.
 */
package io.melbetro.social.category.entity;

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

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored category, with the permissions to link content to it.
 */
@Entity(name = "SocCategoryEntity")
@Table(name = "SOC_CATEGORIES")
@Getter
@Setter
public class CategoryEntity {

  /**
   * The database assigns the id on insert, so it is null until the entity is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ID")
  private Long         id;

  /**
   * 0 marks the root of an owner's tree, the row that findRootCategory looks for.
   */
  @Column(name = "PARENT_ID", nullable = false)
  private long         parentId;

  @Column(name = "OWNER_ID", nullable = false)
  private long         ownerId;

  @Column(name = "CREATOR_ID", nullable = false)
  private long         creatorId;

  /**
   * Loaded eagerly with each category, since toCategory copies them from every entity it reads.
   */
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "SOC_CATEGORY_LINK_PERMISSIONS", joinColumns = @JoinColumn(name = "CATEGORY_ID"))
  @Column(name = "PERMISSION")
  private List<String> linkPermissions = new ArrayList<>();

}
