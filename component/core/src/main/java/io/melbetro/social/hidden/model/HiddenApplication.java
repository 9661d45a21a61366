package io.melbetro.social.hidden.model;

import lombok.Data;

/**
 * An application window that a user may hide: what its plugin tells of it, and where it stands for the user's
 * list of hidden windows.
 */
@Data
public class HiddenApplication {

  private String  type;

  private String  name;

  private String  title;

  /** The page that holds the window, as {@code siteType::siteName::pageName}; null when it is on no page. */
  private String  pageReference;

  private boolean hideAllowed;

  /**
   * Left null by the constructor; set only for a window on a page, when the user's hidden windows
   * are listed.
   */
  private String  pageTitle;

  /**
   * Set along with the page title, from the site's label or, when there is none, its name.
   */
  private String  siteLabel;

  public HiddenApplication(String type, String name, String title, String pageReference, boolean hideAllowed) {
    this.type = type;
    this.name = name;
    this.title = title;
    this.pageReference = pageReference;
    this.hideAllowed = hideAllowed;
  }

}
