/*
 * Stand-in for the platform's JPA settings store: a context of the settings.
 */
package org.welvelix.settings.jpa.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * A context of the settings.
 */
@Entity(name = "SettingsContextEntity")
@Table(name = "STG_CONTEXTS", uniqueConstraints = @UniqueConstraint(columnNames = { "TYPE", "NAME" }))
public class SettingContextEntity extends SettingTypedEntity {
}
