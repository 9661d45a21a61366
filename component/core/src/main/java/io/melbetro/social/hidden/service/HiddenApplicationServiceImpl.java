package io.melbetro.social.hidden.service;

import io.melbetro.social.cms.utils.PageContentBlockUtils;
import io.melbetro.social.hidden.model.HiddenApplication;
import io.melbetro.social.hidden.plugin.HiddenApplicationPlugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.commons.exception.ObjectNotFoundException;
import org.welvelix.portal.config.model.Page;
import org.welvelix.portal.config.model.PortalConfig;
import org.welvelix.portal.mop.page.PageKey;
import org.welvelix.portal.mop.service.LayoutService;
import org.welvelix.services.resources.ResourceBundleManager;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityRegistry;

/**
 * The application windows that users hide. A user's choice is kept in the user's settings under the key
 * {@code type:name}, its value the time it was hidden at; whether a window may be hidden is a global setting under
 * the same key. The windows are known through the {@link HiddenApplicationPlugin} of their type.
 */
@Service
public class HiddenApplicationServiceImpl {

  /** The users' hidden windows. */
  public static final Scope                       HIDDEN_APPLICATIONS_SCOPE =
                                                                            Scope.APPLICATION.id("HiddenApplications");

  /** The windows that may be hidden. */
  public static final Scope                       HIDE_ALLOWED_SCOPE        =
                                                                     Scope.APPLICATION.id("HideAllowedApplications");

  private static final Log                        LOG                       =
                                                      LogFactory.getLog(HiddenApplicationServiceImpl.class);

  /**
   * The number of users read at a time; a page shorter than this is the last one.
   */
  private static final int                        PAGE_SIZE                 = 100;

  @Autowired
  private SettingService                          settingService;

  @Autowired
  private LayoutService                           layoutService;

  @Autowired
  private ResourceBundleManager                   resourceBundleManager;

  @Autowired
  private IdentityRegistry                        identityRegistry;

  /** Read at each call, since the applications that give plugins may come and go. */
  @Autowired
  private ObjectProvider<HiddenApplicationPlugin> plugins;

  /**
   * Hides the window for the user.
   *
   * @throws ObjectNotFoundException when the window or the user is unknown, or the user may not view the window
   * @throws IllegalArgumentException when the window may not be hidden
   */
  public void hide(String type, String name, String username) throws ObjectNotFoundException {
    HiddenApplicationPlugin plugin = getPlugin(type);
    // No language, since no labels are needed to hide the window.
    HiddenApplication application = plugin == null ? null : plugin.getApplication(name, null);
    if (application == null) {
      throw new ObjectNotFoundException("No window " + name + " of type " + type);
    }
    Identity identity = identityRegistry.getIdentity(username);
    // A user who may not view the window gets the same answer as for an unknown window.
    if (identity == null || !plugin.canView(name, identity)) {
      throw new ObjectNotFoundException("No window " + name + " of type " + type + " for " + username);
    }
    // Checked after the view, so a user who may not view the window is never told whether it may
    // be hidden.
    if (!application.isHideAllowed()) {
      throw new IllegalArgumentException("hiddenApplication.hideNotAllowed");
    }
    // The value is the time in milliseconds, as text; the listing sorts on it. Hiding again
    // overwrites it and moves the window to the end.
    settingService.set(Context.USER.id(username),
                       HIDDEN_APPLICATIONS_SCOPE,
                       key(type, name),
                       SettingValue.create(String.valueOf(System.currentTimeMillis())));
  }

  /**
   * Shows the window again to the user.
   */
  public void show(String type, String name, String username) {
    // A null or blank user removes nothing.
    if (username != null && !username.isBlank()) {
      settingService.remove(Context.USER.id(username), HIDDEN_APPLICATIONS_SCOPE, key(type, name));
    }
  }

  public boolean isHidden(String type, String name, String username) {
    // Any stored value counts as hidden, whatever its time.
    return username != null
        && settingService.get(Context.USER.id(username), HIDDEN_APPLICATIONS_SCOPE, key(type, name)) != null;
  }

  /**
   * @return the windows that the user hid and still sees, in the order they were hidden, with their labels in the
   *         language
   */
  @SuppressWarnings("rawtypes")
  public List<HiddenApplication> getHiddenApplications(String username, String language) {
    Identity identity = identityRegistry.getIdentity(username);
    if (identity == null) {
      return List.of();
    }
    Map<String, SettingValue> settings =
                                       settingService.getSettingsByContextAndScope(Context.USER.getName(),
                                                                                   username,
                                                                                   HIDDEN_APPLICATIONS_SCOPE.getName(),
                                                                                   HIDDEN_APPLICATIONS_SCOPE.getId());
    List<HiddenApplication> hiddenApplications = new ArrayList<>();
    // Sorted by the time hidden, oldest first: a value of 1000 comes before 2500.
    settings.entrySet()
            .stream()
            .sorted(Comparator.comparingLong(setting -> Long.parseLong(String.valueOf(setting.getValue().getValue()))))
            .forEach(setting -> {
              // A window that fails to load is logged and left out; the other windows are still
              // listed.
              try {
                HiddenApplication application = getHiddenApplication(setting.getKey(), identity, language);
                if (application != null) {
                  hiddenApplications.add(application);
                }
              } catch (Exception e) {
                LOG.warn("The hidden window " + setting.getKey() + " of " + username + " is left out", e);
              }
            });
    return hiddenApplications;
  }

  /**
   * Shows the window again to every user who hid it.
   */
  public void clearHiddenChoices(String type, String name) {
    String key = key(type, name);
    // Each pass reads the first page again, since the users cleared leave it; a pass that clears nobody new ends
    // the clearing, should the storage keep giving the same users.
    Set<Context> cleared = new HashSet<>();
    List<Context> contexts;
    boolean clearedNew;
    do {
      // Always offset 0, since the users cleared by a pass leave the results.
      contexts = getContexts(key, 0);
      clearedNew = false;
      for (Context context : contexts) {
        if (cleared.add(context)) {
          settingService.remove(context, HIDDEN_APPLICATIONS_SCOPE, key);
          clearedNew = true;
        }
      }
    } while (clearedNew && contexts.size() == PAGE_SIZE);
  }

  /**
   * Hides the copy of a window for every user who hid the window, at the same place in each user's order.
   */
  public void copyHiddenChoices(String type, String name, String copyName) {
    // No copy onto the window itself or onto no name.
    if (copyName == null || copyName.isBlank() || copyName.equals(name)) {
      return;
    }
    String key = key(type, name);
    String copyKey = key(type, copyName);
    List<Context> contexts;
    // Unlike clearing, copying leaves the users on the window's key, so the offset moves on: 0,
    // 100, 200.
    int offset = 0;
    do {
      contexts = getContexts(key, offset);
      for (Context context : contexts) {
        // The same time is copied, which puts the copy at the window's place in the user's order.
        SettingValue<?> hiddenAt = settingService.get(context, HIDDEN_APPLICATIONS_SCOPE, key);
        settingService.set(context, HIDDEN_APPLICATIONS_SCOPE, copyKey, hiddenAt);
      }
      offset += PAGE_SIZE;
    } while (contexts.size() == PAGE_SIZE);
  }

  /**
   * Allows, or stops allowing, to hide the window; when hiding stops being allowed, every user sees the window
   * again.
   */
  public void setHideAllowed(String type, String name, boolean hideAllowed) {
    String key = key(type, name);
    if (hideAllowed) {
      settingService.set(Context.GLOBAL, HIDE_ALLOWED_SCOPE, key, SettingValue.create(true));
    } else if (isHideAllowed(type, name)) {
      clearHiddenChoices(type, name);
      settingService.remove(Context.GLOBAL, HIDE_ALLOWED_SCOPE, key);
    }
  }

  public boolean isHideAllowed(String type, String name) {
    SettingValue<?> value = settingService.get(Context.GLOBAL, HIDE_ALLOWED_SCOPE, key(type, name));
    // Only a value whose text is "true", in any case, allows hiding.
    return value != null && Boolean.parseBoolean(String.valueOf(value.getValue()));
  }

  /**
   * @return the window of the key, labelled in the language; null when it is no longer to be listed: its plugin,
   *         page or site is gone, it is no longer on its page, it may no longer be hidden, or the user may not view it
   */
  private HiddenApplication getHiddenApplication(String key, Identity identity, String language) {
    // The key splits at its first colon, so "a:b:c" is type "a" and name "b:c"; a key without a
    // colon throws, and the listing logs and skips it.
    String type = key.substring(0, key.indexOf(':'));
    String name = key.substring(key.indexOf(':') + 1);
    HiddenApplicationPlugin plugin = getPlugin(type);
    HiddenApplication application = plugin == null ? null : plugin.getApplication(name, language);
    // Checked again at listing, since hiding and viewing rights may have changed since the window
    // was hidden.
    if (application == null || !application.isHideAllowed() || !plugin.canView(name, identity)) {
      return null;
    }
    // A window on no page is listed without a page title or site label.
    if (application.getPageReference() != null) {
      PageKey pageKey = PageKey.parse(application.getPageReference());
      Page page = layoutService.getPage(pageKey);
      // The site is read only when the page exists.
      PortalConfig site = page == null ? null : layoutService.getPortalConfig(pageKey.getSite());
      // A window no longer on its page is not listed, though the user's choice is kept.
      if (site == null || !PageContentBlockUtils.hasWidgetWithSettingName(layoutService, page, name)) {
        return null;
      }
      application.setPageTitle(page.getTitle());
      application.setSiteLabel(getSiteLabel(site, pageKey.getSite().getTypeName(), language));
    }
    return application;
  }

  /**
   * @return the label of the site; one written {@code #{key}} is read from the site's navigation bundle in the
   *         language, and falls back to the site's name, as does no label
   */
  private String getSiteLabel(PortalConfig site, String siteType, String language) {
    String label = site.getLabel();
    if (label != null && label.startsWith("#{") && label.endsWith("}")) {
      // "#{site.label}" gives the key "site.label".
      String labelKey = label.substring(2, label.length() - 1);
      ResourceBundle bundle = resourceBundleManager.getNavigationResourceBundle(language, siteType, site.getName());
      // A bundle without the key falls back to the site's name.
      label = bundle != null && bundle.containsKey(labelKey) ? bundle.getString(labelKey) : null;
    }
    return label == null ? site.getName() : label;
  }

  private List<Context> getContexts(String key, int offset) {
    return settingService.getContextsByTypeAndScopeAndSettingName(Context.USER.getName(),
                                                                  HIDDEN_APPLICATIONS_SCOPE.getName(),
                                                                  HIDDEN_APPLICATIONS_SCOPE.getId(),
                                                                  key,
                                                                  offset,
                                                                  PAGE_SIZE);
  }

  private HiddenApplicationPlugin getPlugin(String type) {
    // When several plugins give the same type, the first one found is used.
    return plugins.stream().filter(plugin -> type.equals(plugin.getApplicationType())).findFirst().orElse(null);
  }

  private static String key(String type, String name) {
    // The key of a window is "type:name", in the user's and in the global settings alike.
    return type + ":" + name;
  }

}
