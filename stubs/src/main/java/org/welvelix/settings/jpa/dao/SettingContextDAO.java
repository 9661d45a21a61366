/*
 * Stand-in for the platform's JPA settings store: the DAO of the settings' contexts.
 */
package org.welvelix.settings.jpa.dao;

import org.welvelix.settings.jpa.entity.SettingContextEntity;

/**
 * The contexts of the settings.
 */
public class SettingContextDAO extends SettingTypedDAO<SettingContextEntity> {

  public SettingContextDAO() {
    super(SettingContextEntity.class);
  }

}
