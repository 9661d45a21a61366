/*
 * Stand-in for the platform's JPA settings store: what a context and a scope of the settings share.
 */
package org.welvelix.settings.jpa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

/**
 * A context or a scope of the settings: its type, and its id, kept as its name (null for the whole type).
 */
@MappedSuperclass
@Getter
@Setter
public abstract class SettingTypedEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ID")
  private Long   id;

  @Column(name = "TYPE", nullable = false)
  private String type;

  @Column(name = "NAME")
  private String name;

}
