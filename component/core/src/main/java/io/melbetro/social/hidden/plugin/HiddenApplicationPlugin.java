package io.melbetro.social.hidden.plugin;

import io.melbetro.social.hidden.model.HiddenApplication;

import org.welvelix.services.security.Identity;

/**
 * What an application tells of its windows that users may hide; each application that owns such windows gives
 * one, for its type.
 */
public interface HiddenApplicationPlugin {

  /**
   * @return the type of the windows that this plugin answers for
   */
  String getApplicationType();

  /**
   * @param language the language of the labels, null when none is needed
   * @return the window of this name, null when there is none
   */
  HiddenApplication getApplication(String name, String language);

  /**
   * @return true when the user may view the window
   */
  boolean canView(String name, Identity identity);

}
