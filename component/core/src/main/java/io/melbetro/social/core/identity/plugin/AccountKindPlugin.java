package io.melbetro.social.core.identity.plugin;

import java.util.Set;

/**
 * Declares a kind of account: the accounts that are members of its group are of its kind, and the
 * profile properties that it administrates can be changed on them by an administrator only.
 */
public interface AccountKindPlugin {

  /**
   * @return the kind, a plain identifier of letters, digits, underscores and hyphens
   */
  String getKind();

  /**
   * @return the id of the group whose members are of the kind
   */
  String getGroupId();

  /**
   * @return the names of the profile properties that only an administrator may change on an account
   *         of the kind
   */
  Set<String> getAdminOnlyProperties();

}
