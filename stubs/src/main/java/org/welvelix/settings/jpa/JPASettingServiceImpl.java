/*
 * Stand-in for the platform's settings store over JPA: only the members that the social module calls.
 */
package org.welvelix.settings.jpa;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.commons.api.persistence.DataInitializer;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.commons.event.impl.EventManagerImpl;
import org.welvelix.settings.jpa.dao.SettingContextDAO;
import org.welvelix.settings.jpa.dao.SettingScopeDAO;
import org.welvelix.settings.jpa.dao.SettingTypedDAO;
import org.welvelix.settings.jpa.dao.SettingsDAO;
import org.welvelix.settings.jpa.entity.SettingContextEntity;
import org.welvelix.settings.jpa.entity.SettingScopeEntity;
import org.welvelix.settings.jpa.entity.SettingTypedEntity;
import org.welvelix.settings.jpa.entity.SettingsEntity;

/**
 * Keeps the settings in the database, as text; a value is read back as a string.
 */
public class JPASettingServiceImpl implements SettingService {

  private final SettingsDAO       settingsDAO;

  private final SettingContextDAO settingContextDAO;

  private final SettingScopeDAO   settingScopeDAO;

  /**
   * The event manager and the data initializer are taken so that the store is created after them.
   */
  public JPASettingServiceImpl(SettingsDAO settingsDAO,
                               SettingContextDAO settingContextDAO,
                               SettingScopeDAO settingScopeDAO,
                               EventManagerImpl eventManager,
                               DataInitializer dataInitializer) {
    this.settingsDAO = settingsDAO;
    this.settingContextDAO = settingContextDAO;
    this.settingScopeDAO = settingScopeDAO;
  }

  @Override
  public void set(Context context, Scope scope, String key, SettingValue<?> value) {
    if (key == null) {
      throw new IllegalArgumentException("The key of a setting is mandatory");
    }
    SettingContextEntity contextEntity = findOrCreate(settingContextDAO,
                                                      new SettingContextEntity(),
                                                      context.getName(),
                                                      context.getId());
    SettingScopeEntity scopeEntity = findOrCreate(settingScopeDAO,
                                                  new SettingScopeEntity(),
                                                  scope.getName(),
                                                  scope.getId());
    SettingsEntity setting = settingsDAO.find(contextEntity, scopeEntity, key);
    String text = value.getValue() == null ? null : value.getValue().toString();
    if (setting == null) {
      setting = new SettingsEntity();
      setting.setContext(contextEntity);
      setting.setScope(scopeEntity);
      setting.setName(key);
      setting.setValue(text);
      settingsDAO.create(setting);
    } else {
      setting.setValue(text);
      settingsDAO.update(setting);
    }
  }

  @Override
  public SettingValue<?> get(Context context, Scope scope, String key) {
    SettingsEntity setting = find(context, scope, key);
    return setting == null ? null : SettingValue.create(setting.getValue());
  }

  @Override
  public void remove(Context context, Scope scope, String key) {
    SettingsEntity setting = find(context, scope, key);
    if (setting != null) {
      settingsDAO.delete(setting);
    }
  }

  @Override
  @SuppressWarnings("rawtypes")
  public Map<String, SettingValue> getSettingsByContextAndScope(String contextType, String contextId,
                                                                String scopeType, String scopeId) {
    Map<String, SettingValue> settings = new LinkedHashMap<>();
    SettingContextEntity contextEntity = settingContextDAO.find(contextType, contextId);
    SettingScopeEntity scopeEntity = settingScopeDAO.find(scopeType, scopeId);
    if (contextEntity != null && scopeEntity != null) {
      settingsDAO.find(contextEntity, scopeEntity)
                 .forEach(setting -> settings.put(setting.getName(), SettingValue.create(setting.getValue())));
    }
    return settings;
  }

  @Override
  public List<Context> getContextsByTypeAndScopeAndSettingName(String contextType, String scopeType, String scopeId,
                                                               String key, int offset, int limit) {
    SettingScopeEntity scopeEntity = settingScopeDAO.find(scopeType, scopeId);
    if (scopeEntity == null) {
      return List.of();
    }
    return settingsDAO.findContexts(contextType, scopeEntity, key, offset, limit)
                      .stream()
                      .map(contextEntity -> new Context(contextEntity.getType(), contextEntity.getName()))
                      .toList();
  }

  private SettingsEntity find(Context context, Scope scope, String key) {
    SettingContextEntity contextEntity = settingContextDAO.find(context.getName(), context.getId());
    SettingScopeEntity scopeEntity = settingScopeDAO.find(scope.getName(), scope.getId());
    return contextEntity == null || scopeEntity == null ? null : settingsDAO.find(contextEntity, scopeEntity, key);
  }

  private static <E extends SettingTypedEntity> E findOrCreate(SettingTypedDAO<E> dao, E entity, String type,
                                                               String name) {
    E found = dao.find(type, name);
    if (found != null) {
      return found;
    }
    entity.setType(type);
    entity.setName(name);
    return dao.create(entity);
  }

}
