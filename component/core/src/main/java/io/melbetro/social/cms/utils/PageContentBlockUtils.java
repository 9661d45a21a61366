package io.melbetro.social.cms.utils;

import java.util.List;

import org.welvelix.portal.config.model.Application;
import org.welvelix.portal.config.model.Container;
import org.welvelix.portal.config.model.ModelObject;
import org.welvelix.portal.config.model.Page;
import org.welvelix.portal.mop.service.LayoutService;

/**
 * Reads the content blocks of a page's layout.
 */
public class PageContentBlockUtils {

  private PageContentBlockUtils() {
  }

  /**
   * @return true when the layout of the page, at any depth, holds a widget of this setting name
   */
  public static boolean hasWidgetWithSettingName(LayoutService layoutService, Page page, String settingName) {
    // Only the page's own children are walked; the layoutService parameter is not read.
    return hasWidgetWithSettingName(page.getChildren(), settingName);
  }

  /**
   * Containers are searched recursively, at any depth. anyMatch stops at the first widget that
   * matches.
   */
  private static boolean hasWidgetWithSettingName(List<ModelObject> children, String settingName) {
    return children.stream()
                   .anyMatch(child -> child instanceof Container container
                       ? hasWidgetWithSettingName(container.getChildren(), settingName)
                       : settingName.equals(((Application) child).getSettingName()));
  }

}
