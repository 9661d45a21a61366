/*
 * Stand-in for the platform's JPA settings store: the DAO of the settings' scopes.
 */
package org.welvelix.settings.jpa.dao;

import org.welvelix.settings.jpa.entity.SettingScopeEntity;

/**
 * The scopes of the settings.
 */
public class SettingScopeDAO extends SettingTypedDAO<SettingScopeEntity> {

  public SettingScopeDAO() {
    super(SettingScopeEntity.class);
  }

}
