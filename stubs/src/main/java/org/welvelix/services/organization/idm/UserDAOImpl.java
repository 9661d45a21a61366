/*
 * Stand-in for the platform's organization store: its users.
 */
package org.welvelix.services.organization.idm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Date;

import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserEventListener;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserStatus;

/**
 * The users of {@link PicketLinkIDMOrganizationServiceImpl}, in its table {@code jbid_io}, whose NAME is unique;
 * the creation date of a user is its attribute {@code createdDate}, in milliseconds. A password is kept as a
 * salted SHA-256 hash, never as given.
 */
public class UserDAOImpl implements UserHandler {

  static final String                                CREATED_DATE = "createdDate";

  private static final SecureRandom                  RANDOM       = new SecureRandom();

  private static final String                        USERS        = "SELECT u.NAME, u.FIRST_NAME, u.LAST_NAME,"
      + " u.EMAIL, u.ENABLED, u.CREATION_SOURCE, a.ATTR_VALUE FROM jbid_io u LEFT JOIN jbid_io_attr a"
      + " ON a.IDENTITY_OBJECT_ID = u.ID AND a.NAME = ? WHERE ";

  private final PicketLinkIDMOrganizationServiceImpl store;

  protected UserDAOImpl(PicketLinkIDMOrganizationServiceImpl store) {
    this.store = store;
  }

  @Override
  public User createUserInstance(String userName) {
    return new UserImpl(userName);
  }

  /**
   * Stores the new user; it gets its creation date when it carries none.
   */
  @Override
  public void createUser(User user, boolean broadcast) throws Exception {
    if (user.getCreatedDate() == null) {
      user.setCreatedDate(new Date());
    }
    store.update("INSERT INTO jbid_io (NAME, PASSWORD, FIRST_NAME, LAST_NAME, EMAIL, ENABLED, CREATION_SOURCE)"
        + " VALUES (?, ?, ?, ?, ?, ?, ?)",
                 user.getUserName(),
                 user.getPassword() == null ? null : hash(user.getPassword()),
                 user.getFirstName(),
                 user.getLastName(),
                 user.getEmail(),
                 user.isEnabled(),
                 user.getCreationSource());
    store.setAttribute(user.getUserName(), CREATED_DATE, String.valueOf(user.getCreatedDate().getTime()));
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
    return findUserByName(userName, UserStatus.ANY);
  }

  @Override
  public User findUserByName(String userName, UserStatus status) throws SQLException {
    User user = read(userName);
    return user == null || status == UserStatus.ENABLED && !user.isEnabled() ? null : user;
  }

  @Override
  public User findUserByEmail(String email) throws SQLException {
    return PicketLinkIDMOrganizationServiceImpl.first(store.query(USERS + "u.EMAIL = ?",
                                                                  UserDAOImpl::user,
                                                                  CREATED_DATE,
                                                                  email));
  }

  @Override
  public void saveUser(User user, boolean broadcast) throws Exception {
    store.update("UPDATE jbid_io SET FIRST_NAME = ?, LAST_NAME = ?, EMAIL = ? WHERE NAME = ?",
                 user.getFirstName(),
                 user.getLastName(),
                 user.getEmail(),
                 user.getUserName());
    if (user.getPassword() != null) {
      updatePassword(user.getUserName(), user.getPassword());
    }
    if (broadcast) {
      for (UserEventListener listener : store.listeners(UserEventListener.class)) {
        listener.postSave(user, false);
      }
    }
  }

  @Override
  public void setEnabled(String userName, boolean enabled, boolean broadcast) throws Exception {
    store.update("UPDATE jbid_io SET ENABLED = ? WHERE NAME = ?", enabled, userName);
    User user = broadcast ? read(userName) : null;
    if (user != null) {
      for (UserEventListener listener : store.listeners(UserEventListener.class)) {
        listener.postSetEnabled(user);
      }
    }
  }

  @Override
  public User removeUser(String userName, boolean broadcast) throws Exception {
    User user = findUserByName(userName);
    if (user == null) {
      return null;
    }
    store.update("DELETE FROM jbid_membership WHERE USER_NAME = ?", userName);
    store.update("DELETE FROM jbid_io_attr WHERE IDENTITY_OBJECT_ID = (SELECT ID FROM jbid_io WHERE NAME = ?)",
                 userName);
    store.update("DELETE FROM jbid_io WHERE NAME = ?", userName);
    if (broadcast) {
      for (UserEventListener listener : store.listeners(UserEventListener.class)) {
        listener.postDelete(user);
      }
    }
    return user;
  }

  @Override
  public boolean authenticate(String userName, String password) throws SQLException {
    User user = findUserByName(userName);
    return user != null && authenticateDB(user, password);
  }

  /**
   * @return true when the password stored for the user is this one; false when none is stored
   */
  public boolean authenticateDB(User user, String password) throws SQLException {
    String stored = PicketLinkIDMOrganizationServiceImpl.first(store.query("SELECT PASSWORD FROM jbid_io"
        + " WHERE NAME = ?", row -> row.getString(1), user.getUserName()));
    if (stored == null || password == null) {
      return false;
    }
    Base64.Decoder decoder = Base64.getDecoder();
    String[] saltAndDigest = stored.split(":");
    return MessageDigest.isEqual(decoder.decode(saltAndDigest[1]), digest(decoder.decode(saltAndDigest[0]), password));
  }

  /**
   * @return the stored user of this name, null when there is none
   */
  protected User read(String userName) throws SQLException {
    return PicketLinkIDMOrganizationServiceImpl.first(store.query(USERS + "u.NAME = ?",
                                                                  UserDAOImpl::user,
                                                                  CREATED_DATE,
                                                                  userName));
  }

  void updatePassword(String userName, String password) throws SQLException {
    store.update("UPDATE jbid_io SET PASSWORD = ? WHERE NAME = ?", hash(password), userName);
  }

  private static User user(ResultSet row) throws SQLException {
    UserImpl user = new UserImpl(row.getString(1));
    user.setFirstName(row.getString(2));
    user.setLastName(row.getString(3));
    user.setEmail(row.getString(4));
    user.setEnabled(row.getBoolean(5));
    user.setCreationSource(row.getString(6));
    String createdDate = row.getString(7);
    user.setCreatedDate(createdDate == null ? null : new Date(Long.parseLong(createdDate)));
    return user;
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
