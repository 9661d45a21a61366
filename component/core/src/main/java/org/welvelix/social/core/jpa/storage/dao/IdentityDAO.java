package org.welvelix.social.core.jpa.storage.dao;

import java.util.List;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.jpa.storage.entity.IdentityEntity;

/**
 * Reads and writes the stored identities.
 */
public class IdentityDAO extends GenericDAOJPAImpl<IdentityEntity> {

  /**
   * @return the identity of this id, null when there is none
   */
  public IdentityEntity find(long id) {
    return getEntityManager().find(IdentityEntity.class, id);
  }

  /**
   * @return the identity of the remote id of the provider, null when there is none
   */
  public IdentityEntity findByProviderAndRemoteId(String providerId, String remoteId) {
    // The provider and remote id are unique together, so at most one row matches. Reading a list
    // gives null when there is none, where getSingleResult would throw.
    List<IdentityEntity> found = getEntityManager().createQuery("SELECT i FROM SocIdentityEntity i"
        + " WHERE i.providerId = :providerId AND i.remoteId = :remoteId", IdentityEntity.class)
                                                   .setParameter("providerId", providerId)
                                                   .setParameter("remoteId", remoteId)
                                                   .getResultList();
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * @return the ids, in their order, of at most limit identities of the provider whose id is above afterId
   */
  public List<Long> getIdsByProviderAfterId(String providerId, long afterId, int limit) {
    // Keyset paging: pass the last id of one page as afterId of the next. With ids 3, 5, 9 and
    // limit 2 this gives 3, 5, then afterId 5 gives 9.
    return getEntityManager().createQuery("SELECT i.id FROM SocIdentityEntity i"
        + " WHERE i.providerId = :providerId AND i.id > :afterId ORDER BY i.id", Long.class)
                             .setParameter("providerId", providerId)
                             .setParameter("afterId", afterId)
                             .setMaxResults(limit)
                             .getResultList();
  }

}
