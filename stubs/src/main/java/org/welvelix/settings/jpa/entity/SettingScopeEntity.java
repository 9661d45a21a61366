/*
 * Stand-in for the platform's JPA settings store: a scope of the settings.
 */
package org.welvelix.settings.jpa.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * A scope of the settings.
 */
@Entity(name = "SettingsScopeEntity")
@Table(name = "STG_SCOPES", uniqueConstraints = @UniqueConstraint(columnNames = { "TYPE", "NAME" }))
public class SettingScopeEntity extends SettingTypedEntity {
}
