package io.melbetro.social.navigation.service;

import io.melbetro.portal.navigation.service.NavigationConfigurationService;

import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import org.welvelix.portal.config.UserPortalConfigService;

/**
 * Keeps the home page that a user chooses, when the navigation configuration lets users choose it.
 */
@Service
public class UserHomePageService {

  /**
   * Longer URIs are refused before the pattern is tried.
   */
  private static final int       MAX_URI_LENGTH = 2048;

  /**
   * A path of this site (never a protocol-relative one) or an HTTP(S) URL, made only of the characters that a
   * URI may hold unencoded, less the single quote: no white space, control character, backslash, quote, brace,
   * angle bracket or backtick that a script could be slipped in with.
   */
  private static final Pattern   URI_PATTERN    =
      Pattern.compile("(/(?!/)|(?i:https?)://)[A-Za-z0-9\\-._~:/?#\\[\\]@!$&()*+,;=%]*");

  @Autowired
  private UserPortalConfigService userPortalConfigService;

  @Autowired
  private NavigationConfigurationService navigationConfigurationService;

  /**
   * @throws IllegalAccessException when users may not choose their home page
   * @throws IllegalArgumentException when the user is blank or the URI not one that the portal opens
   */
  public void saveUserHomePage(String username, String uri) throws IllegalAccessException {
    // The user is checked before the configuration is read, so a blank user never reaches the
    // storage.
    if (!StringUtils.hasText(username)) {
      throw new IllegalArgumentException("navigation.home.invalidUser");
    }
    if (!navigationConfigurationService.isAllowUserHome()) {
      throw new IllegalAccessException("navigation.home.notAllowed");
    }
    if (uri == null || uri.length() > MAX_URI_LENGTH || !URI_PATTERN.matcher(uri).matches()) {
      throw new IllegalArgumentException("navigation.home.invalidUri");
    }
    userPortalConfigService.setUserHomePage(username, uri);
  }

}
