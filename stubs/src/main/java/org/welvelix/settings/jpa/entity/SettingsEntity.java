/*
 * Stand-in for the platform's JPA settings store: a setting.
 */
package org.welvelix.settings.jpa.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.Getter;
import lombok.Setter;

/**
 * The value of a setting's key, in a scope of a context.
 */
@Entity(name = "SettingsEntity")
@Table(name = "STG_SETTINGS",
       uniqueConstraints = @UniqueConstraint(columnNames = { "NAME", "CONTEXT_ID", "SCOPE_ID" }))
@Getter
@Setter
public class SettingsEntity {

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "SETTING_ID")
  private Long                 id;

  @Column(name = "NAME", nullable = false)
  private String               name;

  @Lob
  @Column(name = "SETTING_VALUE")
  private String               value;

  @ManyToOne(optional = false)
  @JoinColumn(name = "CONTEXT_ID")
  private SettingContextEntity context;

  @ManyToOne(optional = false)
  @JoinColumn(name = "SCOPE_ID")
  private SettingScopeEntity   scope;

}
