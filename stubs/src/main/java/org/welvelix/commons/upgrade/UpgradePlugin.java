/*
 * Stand-in for the platform's base class of the upgrade plugins, which change stored data once a new version of
 * a module is deployed.
 */
package org.welvelix.commons.upgrade;

import org.welvelix.container.xml.InitParams;

/**
 * An upgrade of the stored data, a component of the container that the {@link UpgradePluginRunner} runs once.
 */
public abstract class UpgradePlugin {

  /**
   * @param params the plugin's configuration, of which this stand-in reads nothing
   */
  protected UpgradePlugin(InitParams params) {
  }

  /**
   * Changes the stored data; an exception leaves the upgrade to be run again at the next start.
   *
   * @param oldVersion the version that the data was stored with, null when it is not known
   * @param newVersion the version deployed, null when it is not known
   */
  public abstract void processUpgrade(String oldVersion, String newVersion);

}
