/*
 * Reads spaces from SpaceDAO entities and turns each into a Space, either by id or as a page of a
 * filtered listing with its total count.
 */
package org.welvelix.social.core.jpa.storage;

import java.util.List;

import org.welvelix.social.core.jpa.search.XSpaceFilter;
import org.welvelix.social.core.jpa.storage.dao.SpaceDAO;
import org.welvelix.social.core.jpa.storage.entity.SpaceEntity;
import org.welvelix.social.core.space.model.Space;

/**
 * Reads the spaces from their JPA entities.
 */
public class SpaceStorage {

  private final SpaceDAO spaceDAO;

  public SpaceStorage(SpaceDAO spaceDAO) {
    this.spaceDAO = spaceDAO;
  }

  /**
   * @return the space of this id, null when there is none or the id is not a number
   */
  public Space getSpaceById(String id) {
    // A null id also lands in the catch, since Long.parseLong(null) throws NumberFormatException.
    try {
      SpaceEntity entity = spaceDAO.find(Long.parseLong(id));
      return entity == null ? null : toSpace(entity);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  public List<Space> getSpacesByFilter(XSpaceFilter filter, long offset, long limit) {
    // The DAO's order is kept, and offset and limit pass through unchanged.
    return spaceDAO.getSpacesByFilter(filter, offset, limit).stream().map(SpaceStorage::toSpace).toList();
  }

  public int countSpacesByFilter(XSpaceFilter filter) {
    return spaceDAO.countSpacesByFilter(filter);
  }

  private static Space toSpace(SpaceEntity entity) {
    Space space = new Space();
    space.setId(String.valueOf(entity.getId()));
    space.setPrettyName(entity.getPrettyName());
    space.setDisplayName(entity.getDisplayName());
    space.setVisibility(entity.getVisibility());
    space.setRegistration(entity.getRegistration());
    // Copied as is; the space indexing writes a templateId field only when it is above 0.
    space.setTemplateId(entity.getTemplateId());
    // Each membership list is copied into a new array, so changes to the Space arrays don't reach
    // the entity; each list must be non-null or this throws.
    space.setMembers(entity.getMembers().toArray(String[]::new));
    space.setManagers(entity.getManagers().toArray(String[]::new));
    space.setInvitedUsers(entity.getInvited().toArray(String[]::new));
    space.setPendingUsers(entity.getPending().toArray(String[]::new));
    return space;
  }

}
