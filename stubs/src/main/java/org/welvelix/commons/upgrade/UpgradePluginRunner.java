/*
 * Stand-in for the platform's service that runs the upgrade plugins when the portal starts: a plain runner.
 */
package org.welvelix.commons.upgrade;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.component.RequestLifeCycle;

/**
 * Runs each {@link UpgradePlugin} component of the container once, when an application of the portal is started:
 * a plugin that has run is recorded in the settings under its class name, and is not run again; one that fails
 * is logged and run again at the next start. This stand-in knows no versions: the plugins are given none.
 */
public class UpgradePluginRunner {

  /** The upgrade plugins that have run. */
  public static final Scope    UPGRADES_SCOPE = Scope.APPLICATION.id("UpgradePlugins");

  private static final Log     LOG            = LogFactory.getLog(UpgradePluginRunner.class);

  private final ExoContainer   container;

  private final SettingService settingService;

  public UpgradePluginRunner(ExoContainerContext containerContext, SettingService settingService) {
    this.container = containerContext.getContainer();
    this.settingService = settingService;
  }

  /**
   * Runs the plugins that have not run yet, each in its own request.
   */
  @EventListener(ApplicationReadyEvent.class)
  public void runUpgrades() {
    for (UpgradePlugin plugin : container.getComponentInstancesOfType(UpgradePlugin.class)) {
      String name = plugin.getClass().getName();
      RequestLifeCycle.begin(container);
      try {
        if (settingService.get(Context.GLOBAL, UPGRADES_SCOPE, name) == null) {
          plugin.processUpgrade(null, null);
          settingService.set(Context.GLOBAL, UPGRADES_SCOPE, name, SettingValue.create(Boolean.TRUE));
          LOG.info("The upgrade " + name + " has run");
        }
      } catch (RuntimeException e) {
        LOG.error("The upgrade " + name + " failed; it runs again at the next start", e);
      } finally {
        RequestLifeCycle.end();
      }
    }
  }

}
