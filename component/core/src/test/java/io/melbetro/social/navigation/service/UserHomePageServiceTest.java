/*
 * Starts a Spring context holding only the user home page service, with its portal config and
 * navigation configuration collaborators replaced by Mockito beans. The tests check which URIs
 * saveUserHomePage passes on to setUserHomePage and which it refuses. They also check refusals
 * when users may not choose their home or the user name is blank, and that each refusal stops the
 * call before storage.
 */
package io.melbetro.social.navigation.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.portal.navigation.service.NavigationConfigurationService;

import org.welvelix.portal.config.UserPortalConfigService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = UserHomePageService.class)
public class UserHomePageServiceTest {

  private static final String USERNAME = "john";

  @MockitoBean
  private UserPortalConfigService userPortalConfigService;

  @MockitoBean
  private NavigationConfigurationService navigationConfigurationService;

  @Autowired
  private UserHomePageService userHomePageService;

  @Before
  public void setup() {
    // Allows user homes by default so the URI tests reach validation; the refusal test overrides
    // this.
    when(navigationConfigurationService.isAllowUserHome()).thenReturn(true);
  }

  /**
   * The last case is 1 + 2047 = 2048 characters, the longest accepted; 2049 is refused in the
   * invalid-URI test.
   */
  @Test
  public void saveUserHomePageStoresThePagesTheUiOffers() throws IllegalAccessException { // NOSONAR
    // Page URIs ...
    assertSaved("/portal/s/12");
    assertSaved("/portal/dw/stream");
    // ... with a query, a fragment or encoded characters ...
    assertSaved("/portal/s/12/tasks?view=board#top");
    assertSaved("/portal/dw/%C3%A9t%C3%A9");
    // ... or an absolute HTTP(S) URL
    assertSaved("https://www.example.com/path?a=1&b=2");
    assertSaved("http://www.example.com");
    // An upper-case scheme is accepted too, so the scheme check cannot be case-sensitive.
    assertSaved("HTTP://www.example.com");
    // The exact maximum length
    assertSaved("/" + "a".repeat(2047));
  }

  @Test
  public void saveUserHomePageRefusesWhenUsersCantChooseTheirHome() {
    // A disabled flag raises the checked IllegalAccessException, unlike bad input, which raises
    // IllegalArgumentException.
    when(navigationConfigurationService.isAllowUserHome()).thenReturn(false);

    assertThrows(IllegalAccessException.class, () -> userHomePageService.saveUserHomePage(USERNAME, "/portal/s/12"));

    verify(userPortalConfigService, never()).setUserHomePage(anyString(), any());
  }

  @Test
  public void saveUserHomePageRefusesAnInvalidUri() {
    // A missing value ...
    assertInvalidUri(null);
    assertInvalidUri("");
    // ... any relative URI, protocol-relative ones included ...
    assertInvalidUri("portal/s/12");
    // Both of these start with a slash yet must be refused.
    assertInvalidUri("//evil.example.com/portal");
    assertInvalidUri("/\\evil.example.com");
    // ... any URI that isn't an HTTP(S) one ...
    assertInvalidUri("javascript:alert(1)");
    assertInvalidUri("data:text/html,x");
    assertInvalidUri("ftp://example.com");
    // ... any URI with a character found in a known XSS payload ...
    assertInvalidUri("/portal/`;alert(1);`");
    assertInvalidUri("/portal/${alert(1)}");
    assertInvalidUri("/portal/\"onmouseover=\"x");
    assertInvalidUri("/portal/'x");
    assertInvalidUri("/portal/<script>");
    // ... a whitespace or control character ...
    assertInvalidUri("/portal/a b");
    assertInvalidUri("/portal/a\nb");
    // A NUL character, one of the control characters.
    assertInvalidUri("/portal/a\0b");
    // ... a backslash ...
    assertInvalidUri("/portal/a\\b");
    // ... and a value exceeding the maximum length.
    assertInvalidUri("/" + "a".repeat(2048));

    // Mockito counts calls over the whole test, so this one check covers every refused URI above.
    verify(userPortalConfigService, never()).setUserHomePage(anyString(), any());
  }

  @Test
  public void saveUserHomePageRefusesABlankUser() {
    // The message is not checked here, unlike for bad URIs.
    assertThrows(IllegalArgumentException.class, () -> userHomePageService.saveUserHomePage(" ", "/portal/s/12"));

    verify(userPortalConfigService, never()).setUserHomePage(anyString(), any());
  }

  /**
   * A plain verify expects exactly one matching call, so repeating a URI in one test would fail;
   * every URI listed above is distinct.
   */
  private void assertSaved(String uri) throws IllegalAccessException {
    userHomePageService.saveUserHomePage(USERNAME, uri);

    verify(userPortalConfigService).setUserHomePage(USERNAME, uri);
  }

  private void assertInvalidUri(String uri) {
    IllegalArgumentException exception =
        assertThrows(IllegalArgumentException.class, () -> userHomePageService.saveUserHomePage(USERNAME, uri));

    // Every kind of invalid URI gives this same message key, so a test cannot tell which rule
    // refused it.
    assertEquals("navigation.home.invalidUri", exception.getMessage());
  }
}
