/*
 * Stand-in for the platform's organization store: its users.
 */
package org.welvelix.services.organization.idm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;

import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserEventListener;
import org.welvelix.services.organization.UserHandler;

/**
 * The users of {@link PicketLinkIDMOrganizationServiceImpl}, in its table {@code jbid_io}, whose NAME is unique.
 * A password is kept as a salted SHA-256 hash, never as given.
 */
public class UserDAOImpl implements UserHandler {

  private static final SecureRandom                  RANDOM = new SecureRandom();

  private final PicketLinkIDMOrganizationServiceImpl store;

  UserDAOImpl(PicketLinkIDMOrganizationServiceImpl store) {
    this.store = store;
  }

  @Override
  public User createUserInstance(String userName) {
    return new UserImpl(userName);
  }

  @Override
  public void createUser(User user, boolean broadcast) throws Exception {
    store.update("INSERT INTO jbid_io (NAME, PASSWORD, FIRST_NAME, LAST_NAME, EMAIL) VALUES (?, ?, ?, ?, ?)",
                 user.getUserName(),
                 user.getPassword() == null ? null : hash(user.getPassword()),
                 user.getFirstName(),
                 user.getLastName(),
                 user.getEmail());
    if (broadcast) {
      for (UserEventListener listener : store.listeners(UserEventListener.class)) {
        listener.postSave(user, true);
      }
    }
  }

  /**
   * @return the user of this name, without its password, null when there is none
   */
  @Override
  public User findUserByName(String userName) throws SQLException {
    return PicketLinkIDMOrganizationServiceImpl.first(store.query("SELECT FIRST_NAME, LAST_NAME, EMAIL FROM jbid_io"
        + " WHERE NAME = ?", row -> {
          User user = new UserImpl(userName);
          user.setFirstName(row.getString(1));
          user.setLastName(row.getString(2));
          user.setEmail(row.getString(3));
          return user;
        }, userName));
  }

  /**
   * @return the salt and the digest of the password with it, each in Base64, separated by a colon
   */
  private static String hash(String password) {
    byte[] salt = new byte[16];
    RANDOM.nextBytes(salt);
    Base64.Encoder encoder = Base64.getEncoder();
    return encoder.encodeToString(salt) + ":" + encoder.encodeToString(digest(salt, password));
  }

  private static byte[] digest(byte[] salt, String password) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(salt);
      return digest.digest(password.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is missing from the platform", e);
    }
  }

}
