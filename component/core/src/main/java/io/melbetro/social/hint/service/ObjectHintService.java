package io.melbetro.social.hint.service;

import io.melbetro.social.common.ContainerPlugins;
import io.melbetro.social.hint.plugin.ObjectHintPlugin;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import org.welvelix.services.security.Identity;

/**
 * The hints about an object: the lines that the {@link ObjectHintPlugin}s of its type give, asked in the
 * order of their class names. The plugins are read from the current container at each call, and one that
 * fails is left out without stopping the others.
 */
@Service
public class ObjectHintService {

  private static final Log LOG        = LogFactory.getLog(ObjectHintService.class);

  /** The most lines shown about an object */
  private static final int MAX_LINES  = 5;

  /** The longest line shown; a longer one is cut */
  private static final int MAX_LENGTH = 300;

  /**
   * @return the lines about the object, stripped, each once, none blank, at most {@link #MAX_LINES}; none
   *         when an argument is missing
   */
  public List<String> getHints(String objectType, String objectId, Identity viewer, Locale locale) {
    if (objectType == null || objectId == null || objectId.isBlank() || viewer == null) {
      return List.of();
    }
    Set<String> lines = new LinkedHashSet<>();
    // Only plugins whose type equals the asked one exactly are kept; case counts.
    List<ObjectHintPlugin> plugins = ContainerPlugins.getPlugins(ObjectHintPlugin.class,
                                                                 plugin -> objectType.equals(plugin.getObjectType()));
    for (ObjectHintPlugin plugin : plugins) {
      // Stops asking plugins once five lines are kept, so later plugins are not called at all.
      if (lines.size() == MAX_LINES) {
        break;
      }
      // Lines that a plugin gave before it failed stay in the result.
      try {
        List<String> hints = plugin.getHints(objectId, viewer, locale);
        for (String hint : hints == null ? List.<String> of() : hints) {
          String line = hint == null ? "" : hint.strip();
          // Duplicates are found after cutting: two lines that share their first 300 characters
          // count as one.
          if (!line.isEmpty() && lines.size() < MAX_LINES) {
            lines.add(line.length() > MAX_LENGTH ? line.substring(0, MAX_LENGTH) : line);
          }
        }
      } catch (RuntimeException e) {
        LOG.warn("The hints of plugin " + plugin.getClass().getName() + " can't be read", e);
      }
    }
    // The copy is unmodifiable and keeps the order in which lines were first kept.
    return List.copyOf(lines);
  }

}
