/*
 * Finds the profiles of users who hide their position and asks the search index to index each of
 * them again. The organization identity ids are read in pages of ascending id, each page starting
 * after the last id of the page before. Each id is checked against the hidden profile property
 * ids, and the identity is reindexed only when it is found, enabled and not deleted. Any runtime
 * failure aborts the pass.
 */
package io.melbetro.social.upgrade;

import java.util.List;

import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.commons.upgrade.UpgradePlugin;
import org.welvelix.container.xml.InitParams;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;

/**
 * Indexes again the profiles of the enabled users who hide their position, so that the search index no longer
 * holds it. The users' identities are read page after page, by id.
 */
public class HiddenPositionReindexUpgradePlugin extends UpgradePlugin {

  private static final String          POSITION     = "position";

  private static final String          PROFILE_TYPE = "profile";

  private static final int             BATCH_SIZE   = 250;

  private final ProfilePropertyService profilePropertyService;

  private final IdentityDAO            identityDAO;

  private final IdentityManager        identityManager;

  private final IndexingService        indexingService;

  public HiddenPositionReindexUpgradePlugin(InitParams params,
                                            ProfilePropertyService profilePropertyService,
                                            IdentityDAO identityDAO,
                                            IdentityManager identityManager,
                                            IndexingService indexingService) {
    super(params);
    this.profilePropertyService = profilePropertyService;
    this.identityDAO = identityDAO;
    this.identityManager = identityManager;
    this.indexingService = indexingService;
  }

  /**
   * @throws IllegalStateException when the store fails, so that the upgrade runs again
   */
  @Override
  public void processUpgrade(String oldVersion, String newVersion) {
    // Without a position property no profile can hide it, so there is nothing to index again.
    ProfilePropertySetting position = profilePropertyService.getProfileSettingByName(POSITION);
    if (position == null) {
      return;
    }
    try {
      // Paging starts after id 0 and relies on each page being sorted by id, since the next page
      // starts after the last element.
      long lastId = 0;
      List<Long> ids = identityDAO.getIdsByProviderAfterId(OrganizationIdentityProvider.NAME, lastId, BATCH_SIZE);
      while (!ids.isEmpty()) {
        for (long id : ids) {
          if (profilePropertyService.getHiddenProfilePropertyIds(id).contains(position.getId())) {
            Identity identity = identityManager.getIdentity(id);
            // A missing, disabled or deleted identity is skipped and left in the index as it is.
            if (identity != null && identity.isEnable() && !identity.isDeleted()) {
              indexingService.reindex(PROFILE_TYPE, identity.getId());
            }
          }
        }
        // With 250 ids per page, a page ending at id 980 makes the next call ask for ids after
        // 980; an empty page ends the loop.
        lastId = ids.get(ids.size() - 1);
        ids = identityDAO.getIdsByProviderAfterId(OrganizationIdentityProvider.NAME, lastId, BATCH_SIZE);
      }
    } catch (RuntimeException e) {
      // A rerun starts again from id 0, so profiles that were already queued are reindexed a
      // second time.
      throw new IllegalStateException("The profiles of the users who hide their position can't be indexed again", e);
    }
  }

}
