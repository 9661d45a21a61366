package org.welvelix.social.core.jpa.storage.dao.jpa;

import jakarta.persistence.EntityManager;

import java.util.Date;
import java.util.List;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.jpa.storage.entity.ProfilePropertySettingEntity;

/**
 * Reads and writes the stored profile property settings.
 */
public class ProfilePropertySettingDAO extends GenericDAOJPAImpl<ProfilePropertySettingEntity> {

  /**
   * @return the setting of this id, null when there is none
   */
  public ProfilePropertySettingEntity find(Long id) {
    return getEntityManager().find(ProfilePropertySettingEntity.class, id);
  }

  /**
   * @return the settings by their order, those without one last
   */
  public List<ProfilePropertySettingEntity> findOrderedSettings() {
    // Settings without an order come after the ordered ones. The id breaks ties, so equal orders
    // keep one sequence.
    return getEntityManager().createQuery("SELECT s FROM SocProfileSettingEntity s ORDER BY s.order NULLS LAST, s.id",
                                          ProfilePropertySettingEntity.class)
                             .getResultList();
  }

  /**
   * @return the setting of the name, null when there is none
   */
  public ProfilePropertySettingEntity findProfileSettingByName(String name) {
    // The property name is unique, so at most one row matches, and an empty list gives null.
    List<ProfilePropertySettingEntity> found = getEntityManager().createQuery("SELECT s FROM SocProfileSettingEntity s"
        + " WHERE s.propertyName = :name", ProfilePropertySettingEntity.class)
                                                                 .setParameter("name", name)
                                                                 .getResultList();
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * @return true when a setting has this one as parent
   */
  public boolean hasChildProperties(Long id) {
    // Only whether a child exists matters, so the read stops at the first row.
    return !getEntityManager().createQuery("SELECT s.id FROM SocProfileSettingEntity s WHERE s.parentId = :id")
                              .setParameter("id", id)
                              .setMaxResults(1)
                              .getResultList()
                              .isEmpty();
  }

  /**
   * Clears both listing flags of the stored setting and moves its update date, and nothing else of it, in the
   * transaction under way: the setting is read again after, so that it holds what others committed meanwhile.
   *
   * @return true when a flag was set, false when none was or there is no such setting
   */
  public boolean clearListingFlags(Long id) {
    EntityManager entityManager = getEntityManager();
    // The bulk update writes only the flags and the date, so other columns changed meanwhile
    // aren't overwritten. The WHERE clause makes a second call change nothing and return false,
    // and the date moves only when a flag was set.
    int updated = entityManager.createQuery("UPDATE SocProfileSettingEntity s SET s.listedOnAccountForm = false,"
        + " s.listedOnRegistration = false, s.updatedDate = :updatedDate"
        + " WHERE s.id = :id AND (s.listedOnAccountForm = true OR s.listedOnRegistration = true)")
                               .setParameter("updatedDate", new Date())
                               .setParameter("id", id)
                               .executeUpdate();
    if (updated > 0) {
      // A bulk update leaves entities already loaded unchanged. The refresh reloads the row so
      // reads later in the transaction see the cleared flags.
      entityManager.refresh(find(id));
    }
    return updated > 0;
  }

  /**
   * Deletes every setting, with its options.
   */
  public void deleteAll() {
    // One delete per setting, not a bulk statement: JPQL bulk deletes skip cascades such as the
    // removal of the options.
    findOrderedSettings().forEach(this::delete);
  }

}
