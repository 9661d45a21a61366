package org.welvelix.social.core.jpa.search;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvelix.commons.search.domain.Document;
import org.welvelix.commons.search.index.impl.ElasticIndexingServiceConnector;
import org.welvelix.container.xml.InitParams;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.social.metadata.MetadataService;
import org.welvelix.social.metadata.model.Metadata;
import org.welvelix.social.metadata.model.MetadataItem;
import org.welvelix.social.metadata.model.MetadataObject;
import org.welvelix.social.metadata.tag.TagService;

/**
 * Writes the spaces to their index: names, visibility, registration, template, the users of each membership, the
 * tags, and the permission tokens of those who may see the space: its members; everyone
 * ({@link #EVERYONE}) unless it is hidden; else the administrators of its template and of all templates
 * ({@link #templateToken}).
 */
public class SpaceIndexingServiceConnector extends ElasticIndexingServiceConnector {

  /** The permission token of a space that everyone may see */
  public static final String   EVERYONE          = "any";

  /** The type of the metadata objects of the spaces */
  private static final String  SPACE_OBJECT_TYPE = "space";

  /**
   * Keyword fields match exactly. displayName is searched as text and has a raw keyword for exact
   * matches and sorting.
   */
  private static final String  MAPPING           = """
      {
        "properties": {
          "id": {"type": "long"},
          "prettyName": {"type": "keyword"},
          "displayName": {"type": "text", "fields": {"raw": {"type": "keyword"}}},
          "visibility": {"type": "keyword"},
          "registration": {"type": "keyword"},
          "templateId": {"type": "long"},
          "members": {"type": "keyword"},
          "managers": {"type": "keyword"},
          "invited": {"type": "keyword"},
          "pending": {"type": "keyword"},
          "permissions": {"type": "keyword"},
          "tags": {"type": "keyword"}
        }
      }
      """;

  private final SpaceService    spaceService;

  private final MetadataService metadataService;

  /**
   * @param spaceStorage the container's space storage, not read: the spaces are read through the space service
   * @param initParams the names of the index (index_alias, index_current), for the platform's indexing job, which
   *          is not part of this module
   */
  public SpaceIndexingServiceConnector(SpaceService spaceService,
                                       SpaceStorage spaceStorage,
                                       MetadataService metadataService,
                                       InitParams initParams) {
    this.spaceService = spaceService;
    this.metadataService = metadataService;
  }

  /**
   * @return the token that lets the administrators of a template see its hidden spaces, 0 standing for all
   *         templates
   */
  public static String templateToken(long templateId) {
    // Template 5 gives "template:5", and templateToken(0) gives the token for the administrators
    // of all templates.
    return "template:" + templateId;
  }

  @Override
  public String getMapping() {
    return MAPPING;
  }

  @Override
  public Document create(String id) {
    // An id with no space gives no document.
    Space space = spaceService.getSpaceById(id);
    if (space == null) {
      return null;
    }
    // The set keeps a member listed twice only once and keeps the order of the members.
    Set<String> permissions = new LinkedHashSet<>(list(space.getMembers()));
    // A hidden space gets no EVERYONE token. With template 0, the two tokens are the same and are
    // added once.
    if (Space.HIDDEN.equals(space.getVisibility())) {
      permissions.add(templateToken(space.getTemplateId()));
      permissions.add(templateToken(0));
    } else {
      permissions.add(EVERYONE);
    }
    Map<String, Object> fields = new HashMap<>();
    fields.put("prettyName", space.getPrettyName());
    fields.put("displayName", space.getDisplayName());
    fields.put("visibility", space.getVisibility());
    fields.put("registration", space.getRegistration());
    // Only a positive template id is indexed. The text is taken as a number by the long field of
    // the mapping.
    if (space.getTemplateId() > 0) {
      fields.put("templateId", String.valueOf(space.getTemplateId()));
    }
    fields.put("members", list(space.getMembers()));
    fields.put("managers", list(space.getManagers()));
    fields.put("invited", list(space.getInvitedUsers()));
    fields.put("pending", list(space.getPendingUsers()));
    fields.put("permissions", permissions);
    // Only the names of the tag metadata are kept. Other metadata of the space are left out.
    fields.put("tags",
               metadataService.getMetadataItemsByObject(new MetadataObject(SPACE_OBJECT_TYPE, id))
                              .stream()
                              .filter(item -> TagService.METADATA_TYPE.getName().equals(item.getMetadataTypeName()))
                              .map(MetadataItem::getMetadata)
                              .map(Metadata::getName)
                              .toList());
    return new Document(id, fields);
  }

  private static List<String> list(String[] users) {
    // A null array is indexed as an empty list.
    return users == null ? List.of() : Arrays.asList(users);
  }

}
