package io.melbetro.social.hint.plugin;

import java.util.List;
import java.util.Locale;

import org.welvelix.services.security.Identity;

/**
 * A contribution of short lines of help about the objects of one type, shown to a viewer; the
 * applications that own the objects register their implementations in the container.
 */
public interface ObjectHintPlugin {

  /**
   * @return the type of the objects that this plugin gives hints about
   */
  String getObjectType();

  /**
   * @return the lines about the object, in the order they are shown
   */
  List<String> getHints(String objectId, Identity viewer, Locale locale);

}
