/*
 * Checks an upgrade step that walks organization identities in pages ordered by id and reads which
 * profile properties each identity hides. For enabled identities that hide the "position" setting,
 * the test expects the step to ask the indexing service to reindex their "profile" entry. Every
 * collaborator is a Mockito mock: stubs supply the paging sequence, the hidden-property ids and
 * the enabled flags. Verifications on IndexingService are the main outcome checks. A missing
 * position setting and a failing store are covered as well.
 */
package io.melbetro.social.upgrade;

import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.util.List;

import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.container.xml.InitParams;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * MockitoJUnitRunner applies strict stubbing, so a stub the plugin never calls fails the test;
 * that is why the stubs for identities 2 and 3 are marked lenient().
 */
@RunWith(MockitoJUnitRunner.class)
public class HiddenPositionReindexUpgradePluginTest {

  /**
   * Must equal the page size the plugin passes to getIdsByProviderAfterId; with a different value
   * the stubs go unmatched, the mock returns an empty list and the scan ends at once.
   */
  private static final int     BATCH_SIZE           = 250;

  /**
   * Id of the stubbed "position" setting; a hidden-property list containing it marks an identity
   * as affected.
   */
  private static final long    POSITION_SETTING_ID  = 5L;

  /**
   * Id of an unrelated hidden property, showing that hiding something other than the position
   * triggers no reindex.
   */
  private static final long    OTHER_SETTING_ID     = 9L;

  @Mock
  private ProfilePropertyService profilePropertyService;

  @Mock
  private IdentityDAO            identityDAO;

  @Mock
  private IdentityManager        identityManager;

  @Mock
  private IndexingService        indexingService;

  private HiddenPositionReindexUpgradePlugin plugin;

  @Before
  public void setUp() {
    // A fresh plugin per test, built with empty init params and wired to the four mocks.
    plugin = new HiddenPositionReindexUpgradePlugin(new InitParams(),
                                                    profilePropertyService,
                                                    identityDAO,
                                                    identityManager,
                                                    indexingService);
  }

  @Test
  public void testReindexesOnlyTheIndexedUsersWhoHidTheirPosition() {
    ProfilePropertySetting positionSetting = new ProfilePropertySetting();
    positionSetting.setId(POSITION_SETTING_ID);
    positionSetting.setPropertyName("position");
    when(profilePropertyService.getProfileSettingByName("position")).thenReturn(positionSetting);

    // Pages chain on the last id returned: after 0 comes 1,2,3; after 3 comes 4,6; after 6 comes
    // nothing, which ends the scan, so the cursor follows returned ids rather than counting.
    when(identityDAO.getIdsByProviderAfterId("organization", 0L, BATCH_SIZE))
                                                                             .thenReturn(List.of(1L, 2L, 3L));
    when(identityDAO.getIdsByProviderAfterId("organization", 3L, BATCH_SIZE))
                                                                             .thenReturn(List.of(4L, 6L));
    when(identityDAO.getIdsByProviderAfterId("organization", 6L, BATCH_SIZE)).thenReturn(List.of());

    when(profilePropertyService.getHiddenProfilePropertyIds(1L)).thenReturn(List.of(POSITION_SETTING_ID));
    when(profilePropertyService.getHiddenProfilePropertyIds(2L)).thenReturn(List.of(OTHER_SETTING_ID));
    when(profilePropertyService.getHiddenProfilePropertyIds(3L)).thenReturn(List.of());
    when(profilePropertyService.getHiddenProfilePropertyIds(4L)).thenReturn(List.of(POSITION_SETTING_ID));
    // Identity 6 hides the position among other settings, so it still counts as affected.
    when(profilePropertyService.getHiddenProfilePropertyIds(6L)).thenReturn(List.of(OTHER_SETTING_ID,
                                                                                    POSITION_SETTING_ID));

    // Only identities hiding the position are resolved; 4 is disabled, so of 1, 4 and 6 only 1 and
    // 6 should be reindexed.
    when(identityManager.getIdentity(1L)).thenReturn(identity("1", true));
    when(identityManager.getIdentity(4L)).thenReturn(identity("4", false));
    when(identityManager.getIdentity(6L)).thenReturn(identity("6", true));
    // never requested: 2 hides another field, 3 hides nothing
    lenient().when(identityManager.getIdentity(2L)).thenReturn(identity("2", true));
    lenient().when(identityManager.getIdentity(3L)).thenReturn(identity("3", true));

    plugin.processUpgrade("7.2.0", "7.3.0");

    verify(indexingService).reindex("profile", "1");
    verify(indexingService).reindex("profile", "6");
    // disabled and unaffected accounts are never reindexed
    verify(indexingService, never()).reindex("profile", "2");
    verify(indexingService, never()).reindex("profile", "3");
    verify(indexingService, never()).reindex("profile", "4");
  }

  @Test
  public void testWithoutAPositionPropertyNothingIsReindexed() {
    // A null setting stands for a platform without a "position" profile property.
    when(profilePropertyService.getProfileSettingByName("position")).thenReturn(null);

    plugin.processUpgrade("7.2.0", "7.3.0");

    // The identities table is only scanned for the position property
    verify(identityDAO, never()).getIdsByProviderAfterId(anyString(), anyLong(), anyInt());
    verifyNoInteractions(indexingService);
  }

  @Test
  public void testFailurePropagatesSoThatTheUpgradeIsAttemptedAgain() {
    // A store failure must surface as an exception instead of being swallowed
    ProfilePropertySetting positionSetting = new ProfilePropertySetting();
    positionSetting.setId(POSITION_SETTING_ID);
    when(profilePropertyService.getProfileSettingByName("position")).thenReturn(positionSetting);

    // The first page request fails with a plain RuntimeException.
    when(identityDAO.getIdsByProviderAfterId("organization", 0L, BATCH_SIZE))
                                                                             .thenThrow(new RuntimeException("store error"));

    // The plugin is expected to wrap the failure in an IllegalStateException rather than return
    // normally.
    assertThrows(IllegalStateException.class,
                 () -> plugin.processUpgrade("7.2.0", "7.3.0"));
  }

  /**
   * The id string given here is also the document id expected in the reindex verifications.
   */
  private static Identity identity(String id, boolean enabled) {
    Identity identity = new Identity(id);
    identity.setEnable(enabled);
    return identity;
  }

}
