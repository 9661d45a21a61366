package org.welvelix.social.core.jpa.storage.dao.jpa;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.social.core.jpa.storage.entity.ProfilePropertyOptionEntity;

/**
 * Writes the stored options of the profile property settings.
 */
public class ProfilePropertyOptionDAO extends GenericDAOJPAImpl<ProfilePropertyOptionEntity> {

}
