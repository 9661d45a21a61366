package io.melbetro.web.security.service;

import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import org.welvelix.commons.utils.CommonsUtils;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.rest.UserAccount;
import org.welvelix.portal.rest.UserAccountCreationException;
import org.welvelix.portal.rest.UserAccountService;
import org.welvelix.portal.rest.UserAccountUpdateException;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserProfile;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.resources.LocaleConfigService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.storage.api.IdentityStorage;
import org.welvelix.web.login.recovery.PasswordRecoveryService;

/**
 * Creates and updates the accounts of the organization store. A created account joins the groups of its role
 * (internal by default, administrator or external), keeps its language in its user profile and is disabled when
 * a step after its creation fails. An update proves a new password and the other changes against the store.
 */
@Service
public class UserAccountServiceImpl implements UserAccountService {

  private static final String       CREATION_SOURCE = "ui";

  private static final String       LANGUAGE        = "user.language";

  private static final String       USERS_GROUP     = "/platform/users";

  private static final String       EXTERNALS_GROUP = "/platform/externals";

  private static final String       LOGIN_LETTERS   = "abcdefghijklmnopqrstuvwxyz0123456789";

  private static final SecureRandom RANDOM          = new SecureRandom();

  @Autowired
  private OrganizationService       organizationService;

  @Autowired
  private UserACL                   userACL;

  @Autowired
  private LocaleConfigService       localeConfigService;

  @Autowired
  private PasswordRecoveryService   passwordRecoveryService;

  @Override
  public String createUser(UserAccount account, Locale locale) throws Exception {
    UserHandler userHandler = organizationService.getUserHandler();
    // A null or blank login is replaced by a generated one.
    String userName = account.getUserName() == null || account.getUserName().isBlank() ? generateUserName()
                                                                                       : account.getUserName();
    String used = usedAs(userName);
    if (used != null) {
      throw new IllegalArgumentException("USERNAME:" + used);
    }
    // A null e-mail is not checked for uniqueness.
    if (account.getEmail() != null && userHandler.findUserByEmail(account.getEmail()) != null) {
      throw new IllegalArgumentException("EMAIL:ALREADY_EXISTS");
    }
    // The language and role are checked before the account is created, so an unsupported language
    // or unknown role creates nothing.
    checkLanguage(account.getLanguage());
    List<String[]> memberships = memberships(account.getRole());

    User user = userHandler.createUserInstance(userName);
    user.setFirstName(account.getFirstName());
    user.setLastName(account.getLastName());
    user.setEmail(account.getEmail());
    user.setPassword(account.getPassword());
    user.setCreationSource(CREATION_SOURCE);
    try {
      userHandler.createUser(user, true);
    } catch (Exception e) {
      // The store refused the account, as when another creation holds its login: what holds it is left untouched
      throw new UserAccountCreationException("USER:CREATION_FAILED", e);
    }

    // The step last begun, named in the error, e.g. "USER:CREATED_INCOMPLETE:<login>:MEMBERSHIPS".
    String step = "STATUS";
    try {
      if (!account.isEnabled()) {
        userHandler.setEnabled(userName, false, true);
      }
      step = "LANGUAGE";
      saveLanguage(userName, account.getLanguage());
      step = "MEMBERSHIPS";
      for (String[] membership : memberships) {
        organizationService.getMembershipHandler()
                           .linkMembership(user,
                                           organizationService.getGroupHandler().findGroupById(membership[0]),
                                           organizationService.getMembershipTypeHandler()
                                                              .findMembershipType(membership[1]),
                                           true);
      }
      step = "IDENTITY";
      // The first membership is the main group; only the EXTERNAL role has the externals group
      // there.
      if (memberships.get(0)[0].equals(EXTERNALS_GROUP)) {
        IdentityManager identityManager = CommonsUtils.getService(IdentityManager.class);
        identityManager.updateProfileProperty(identityManager.getOrCreateUserIdentity(userName),
                                              Profile.EXTERNAL,
                                              "true");
      }
    } catch (Exception e) {
      // The account exists without all that it was given: it stays, disabled, for an administrator to complete
      userHandler.setEnabled(userName, false, true);
      throw new UserAccountCreationException("USER:CREATED_INCOMPLETE:" + userName + ":" + step, e);
    }
    return userName;
  }

  @Override
  public void updateUser(UserAccount account, Locale locale, String modifier) throws Exception {
    UserHandler userHandler = organizationService.getUserHandler();
    String userName = account.getUserName();
    User user = userHandler.findUserByName(userName, UserStatus.ANY);
    if (user == null) {
      throw new IllegalArgumentException("USERNAME:NOT_FOUND");
    }
    checkLanguage(account.getLanguage());
    // A null password keeps the current one.
    if (account.getPassword() != null) {
      // The password goes first, so that no other change is kept when the store doesn't hold it
      passwordRecoveryService.getActiveChangePasswordConnector().changePassword(userName, account.getPassword());
      // The commit lets the check below read the stored password. The change is then kept even
      // when a later step fails.
      restartTransaction();
      if (!userHandler.authenticate(userName, account.getPassword())) {
        throw new UserAccountUpdateException("USER:PASSWORD_NOT_STORED");
      }
    }
    user.setFirstName(account.getFirstName());
    user.setLastName(account.getLastName());
    user.setEmail(account.getEmail());
    // Null first name, last name or e-mail are saved as given and compared as such below.
    userHandler.saveUser(user, true);
    saveLanguage(userName, account.getLanguage());
    // Commits the changes so that the reads below come from the store.
    restartTransaction();

    User stored = userHandler.findUserByName(userName, UserStatus.ANY);
    UserProfile profile = organizationService.getUserProfileHandler().findUserProfileByName(userName);
    // Objects.equals treats two nulls as equal. A null language is not compared, since nothing was
    // saved for it.
    if (stored == null || !Objects.equals(account.getFirstName(), stored.getFirstName())
        || !Objects.equals(account.getLastName(), stored.getLastName())
        || !Objects.equals(account.getEmail(), stored.getEmail())
        || account.getLanguage() != null && !account.getLanguage().equals(profile.getAttribute(LANGUAGE))) {
      // The changes are already committed; this only reports that the store doesn't hold all of
      // them.
      throw new UserAccountUpdateException("USER:UPDATE_INCOMPLETE");
    }
  }

  /**
   * Commits what was done so far, so that it can be read back from the store.
   */
  protected void restartTransaction() {
    RequestLifeCycle.restartTransaction();
  }

  /**
   * @return ALREADY_EXISTS when an account has this login, ALREADY_EXISTS_AS_DELETED when a removed one had it,
   *         null when it is unused
   */
  private String usedAs(String userName) throws Exception {
    // UserStatus.ANY counts disabled accounts too.
    if (organizationService.getUserHandler().findUserByName(userName, UserStatus.ANY) != null) {
      return "ALREADY_EXISTS";
    }
    // A removed account leaves its identity, marked deleted: its login is never given again
    Identity identity = CommonsUtils.getService(IdentityStorage.class)
                                    .findIdentity(OrganizationIdentityProvider.NAME, userName);
    return identity != null && identity.isDeleted() ? "ALREADY_EXISTS_AS_DELETED" : null;
  }

  private void checkLanguage(String language) {
    // A null language is accepted and then left unsaved.
    if (language != null && localeConfigService.getLocaleConfig(language) == null) {
      throw new IllegalArgumentException("LANGUAGE:NOT_SUPPORTED");
    }
  }

  /**
   * @return a login that no account has or had: "u" and 11 lowercase letters or digits
   */
  private String generateUserName() throws Exception {
    String userName;
    // 36^11, about 1.3 × 10^17, logins can be drawn; the loop draws again until one is unused.
    do {
      StringBuilder drawn = new StringBuilder("u");
      for (int i = 0; i < 11; i++) {
        drawn.append(LOGIN_LETTERS.charAt(RANDOM.nextInt(LOGIN_LETTERS.length())));
      }
      userName = drawn.toString();
    } while (usedAs(userName) != null);
    return userName;
  }

  /**
   * @return the group and membership type of each membership of the role, the main group first
   */
  private List<String[]> memberships(String role) {
    String[] users = { USERS_GROUP, "member" };
    // Locale.ROOT makes the role's case irrelevant whatever the default locale; a null role is
    // INTERNAL.
    return switch (role == null ? "INTERNAL" : role.toUpperCase(Locale.ROOT)) {
      case "INTERNAL" -> List.<String[]> of(users);
      // An administrator joins the users group as member and the admin group as manager.
      case "ADMINISTRATOR" -> List.of(users, new String[] { userACL.getAdminGroups(), "manager" });
      // An external user does not join the users group.
      case "EXTERNAL" -> List.<String[]> of(new String[] { EXTERNALS_GROUP, "member" });
      default -> throw new IllegalArgumentException("ROLE:UNKNOWN");
    };
  }

  private void saveLanguage(String userName, String language) throws Exception {
    if (language != null) {
      UserProfile profile = organizationService.getUserProfileHandler().findUserProfileByName(userName);
      profile.setAttribute(LANGUAGE, language);
      organizationService.getUserProfileHandler().saveUserProfile(profile, true);
    }
  }

}
