/*
 * Stand-in for the platform's organization store: its users, cached.
 */
package org.welvelix.services.organization.idm.cache;

import java.sql.SQLException;

import org.welvelix.services.cache.ExoCache;
import org.welvelix.services.cache.concurrent.ConcurrentFIFOExoCache;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.idm.PicketLinkIDMOrganizationServiceImpl;
import org.welvelix.services.organization.idm.UserDAOImpl;

/**
 * The users of the store, each kept in a cache once read until this handler changes it or its entry is cleared:
 * a change made behind the handler is seen after {@link #clearCache}.
 */
public class CacheableUserHandlerImpl extends UserDAOImpl {

  private final ExoCache<String, User> users = new ConcurrentFIFOExoCache<>("organization.users", 1000);

  public CacheableUserHandlerImpl(PicketLinkIDMOrganizationServiceImpl store) {
    super(store);
  }

  public void clearCache(String userName) {
    users.remove(userName);
  }

  @Override
  public void saveUser(User user, boolean broadcast) throws Exception {
    clearCache(user.getUserName());
    super.saveUser(user, broadcast);
  }

  @Override
  public void setEnabled(String userName, boolean enabled, boolean broadcast) throws Exception {
    clearCache(userName);
    super.setEnabled(userName, enabled, broadcast);
  }

  @Override
  public User removeUser(String userName, boolean broadcast) throws Exception {
    // Cleared after the removal, whose own look-up of the user fills the cache again
    User removed = super.removeUser(userName, broadcast);
    clearCache(userName);
    return removed;
  }

  @Override
  protected User read(String userName) throws SQLException {
    User user = users.get(userName);
    if (user == null) {
      user = super.read(userName);
      if (user != null) {
        users.put(userName, user);
      }
    }
    return user;
  }

}
