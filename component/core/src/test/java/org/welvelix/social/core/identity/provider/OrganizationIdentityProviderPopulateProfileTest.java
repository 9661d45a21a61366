/*
 * Checks, over mocked organization services, that filling an identity profile from a user's stored
 * profile attributes leaves out accountKind while the other attributes are still copied. The
 * provider is built on a mocked OrganizationService whose profile handler returns, for john, a
 * profile carrying both an accountKind and a position attribute.
 */
package org.welvelix.social.core.identity.provider;

import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.UserProfileHandler;
import org.welvelix.services.organization.idm.UserImpl;
import org.welvelix.services.organization.impl.UserProfileImpl;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class OrganizationIdentityProviderPopulateProfileTest {

  @Mock
  private OrganizationService organizationService;

  @Mock
  private UserProfileHandler  userProfileHandler;

  /**
   * The {@code accountKind} attribute of the IDM profile is not copied into the
   * identity profile.
   */
  @Test
  public void testPopulateProfileDoesNotCopyTheAccountKindAttribute() throws Exception {
    UserProfileImpl userProfile = new UserProfileImpl("john");
    userProfile.setAttribute("accountKind", "agent");
    userProfile.setAttribute("position", "Product Manager");
    Mockito.when(userProfileHandler.findUserProfileByName("john")).thenReturn(userProfile);
    // The provider reaches the profile handler through the organization service, so both stubs are
    // needed before john's attributes can be found.
    Mockito.when(organizationService.getUserProfileHandler()).thenReturn(userProfileHandler);

    OrganizationIdentityProvider organizationIdentityProvider =
                                                              new OrganizationIdentityProvider(organizationService);
    Profile profile = new Profile(new Identity("john"));

    organizationIdentityProvider.populateProfile(profile, new UserImpl("john"));

    // The position assertion that follows keeps this test from passing when nothing at all is
    // copied.
    Assert.assertNull(profile.getProperty("accountKind"));
    // Other attributes are still copied.
    Assert.assertEquals("Product Manager", profile.getProperty("position"));
  }

}
