package org.welvelix.social.core.jpa.search;

import io.melbetro.social.identity.permission.service.UserPermissionService;
import io.melbetro.social.translation.service.TranslationService;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.welvelix.commons.search.domain.Document;
import org.welvelix.commons.search.index.impl.ElasticIndexingServiceConnector;
import org.welvelix.container.xml.InitParams;
import org.welvelix.portal.config.UserACL;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.jpa.storage.dao.ConnectionDAO;
import org.welvelix.social.core.jpa.storage.dao.IdentityDAO;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;

/**
 * Writes the profiles to their index: the full name, whether the user is external, the enrollment date and the
 * last login time, and the user's permission tokens, which {@link ProfileSearchConnector} matches against the
 * viewer's.
 */
public class ProfileIndexingServiceConnector extends ElasticIndexingServiceConnector {

  /**
   * Dates are epoch milliseconds, as the profile properties hold them. The permissions are
   * keywords, matched exactly by the terms filter of ProfileSearchConnector.
   */
  private static final String         MAPPING = """
      {
        "properties": {
          "id": {"type": "long"},
          "name": {"type": "text"},
          "external": {"type": "boolean"},
          "enrollmentDate": {"type": "date", "format": "epoch_millis"},
          "lastLoginTime": {"type": "date", "format": "epoch_millis"},
          "permissions": {"type": "keyword"}
        }
      }
      """;

  private final IdentityManager       identityManager;

  private final UserPermissionService userPermissionService;

  /**
   * The names of the index in the init params (index_alias, index_current) are for the platform's indexing job,
   * which is not part of this module. The DAOs, the property and translation services and the access control list
   * are named by the platform's configuration of this connector; the fields indexed here don't read them.
   */
  public ProfileIndexingServiceConnector(InitParams initParams,
                                         IdentityManager identityManager,
                                         IdentityDAO identityDAO,
                                         ConnectionDAO connectionDAO,
                                         ProfilePropertyService profilePropertyService,
                                         TranslationService translationService,
                                         UserACL userACL,
                                         UserPermissionService userPermissionService) {
    this.identityManager = identityManager;
    this.userPermissionService = userPermissionService;
  }

  @Override
  public String getMapping() {
    return MAPPING;
  }

  @Override
  public Document create(String id) {
    Identity identity = identityManager.getIdentity(id);
    // An id with no identity gives no document.
    if (identity == null) {
      return null;
    }
    // The fields below read the profile, so the identity must carry one.
    Profile profile = identity.getProfile();
    Map<String, Object> fields = new HashMap<>();
    // Non-null parts are joined by a space: firstName "Ada" and no lastName give "Ada", and both
    // missing give an empty name. A value that isn't a String is turned into text.
    fields.put("name", Stream.of(profile.getProperty("firstName"), profile.getProperty("lastName"))
                             .filter(Objects::nonNull)
                             .map(String::valueOf)
                             .collect(Collectors.joining(" ")));
    // False unless the profile holds the string "true".
    fields.put(Profile.EXTERNAL, identity.isExternal());
    // A missing date is put as null, which Elasticsearch doesn't index, so the exists filters of
    // ProfileSearchConnector treat it as absent.
    fields.put(Profile.ENROLLMENT_DATE, profile.getProperty(Profile.ENROLLMENT_DATE));
    fields.put(Profile.LAST_LOGIN_TIME, profile.getProperty(Profile.LAST_LOGIN_TIME));
    // The user's tokens. A viewer sees this profile when it shares one of them.
    fields.put("permissions", userPermissionService.getPermissionTokens(identity.getRemoteId()));
    return new Document(id, fields);
  }

}
