package io.melbetro.social.core.identity.service;

import io.melbetro.social.core.identity.plugin.AccountKindPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import org.welvelix.portal.config.UserACL;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;

/**
 * The kinds of account that the {@link AccountKindPlugin}s declare: an account is of a kind when it is a
 * member of the kind's group, and the properties that the kind administrates are changed on it by an
 * administrator only.
 */
@Service
public class AccountKindService {

  private static final Log                   LOG          = LogFactory.getLog(AccountKindService.class);

  /**
   * One or more of these characters, so an empty kind is refused.
   */
  private static final Pattern               KIND_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");

  private final OrganizationService          organizationService;

  private final UserACL                      userAcl;

  private final List<AccountKindPlugin>      pluginBeans;

  // Read at the first use, not at construction, so that a plugin which is not ready yet can't break it
  private volatile Map<String, DeclaredKind> kinds;

  public AccountKindService(OrganizationService organizationService,
                            UserACL userAcl,
                            List<AccountKindPlugin> plugins) {
    this.organizationService = organizationService;
    this.userAcl = userAcl;
    // Copied, so that a later change to the caller's list can't change the kinds. A null list
    // declares no kind.
    this.pluginBeans = plugins == null ? List.of() : new ArrayList<>(plugins);
  }

  /**
   * @return the collected plugins, in the string order of their kinds
   */
  public List<AccountKindPlugin> getPlugins() {
    // The TreeMap gives natural String order, so uppercase sorts first: "Guest" comes before
    // "admin".
    return getKinds().values().stream().map(DeclaredKind::plugin).toList();
  }

  public AccountKindPlugin getPluginByKind(String kind) {
    DeclaredKind declared = kind == null ? null : getKinds().get(kind);
    return declared == null ? null : declared.plugin();
  }

  public AccountKindPlugin getPluginByGroup(String groupId) {
    // A group belongs to at most one kept kind, so at most one plugin matches. The comparison is
    // exact and case-sensitive.
    return getKinds().values()
                     .stream()
                     .filter(declared -> declared.groupId().equals(groupId))
                     .map(DeclaredKind::plugin)
                     .findFirst()
                     .orElse(null);
  }

  /**
   * @return true when the user is a member of the group of the kind
   * @throws IllegalStateException when the memberships of the user can't be read
   */
  public boolean isOfKind(String userName, String kind) {
    DeclaredKind declared = kind == null ? null : getKinds().get(kind);
    // A null or undeclared kind answers false without reading any membership.
    return declared != null && isMember(userName, declared.groupId());
  }

  /**
   * @return the kind of the account, the first in string order when it is of several, null when it is
   *         of none
   * @throws IllegalStateException when the memberships of the user can't be read
   */
  public String computeAccountKind(String userName) {
    // The kinds are tried in String order: a member of the groups of both "beta" and "alpha" is of
    // kind "alpha".
    for (DeclaredKind declared : getKinds().values()) {
      if (isMember(userName, declared.groupId())) {
        return declared.kind();
      }
    }
    return null;
  }

  /**
   * @return the kind that the identity's profile carries when a plugin declares it, else null
   */
  public String getDisplayedKind(Identity identity) {
    return identity == null ? null : getDisplayedKind(identity.getProfile());
  }

  /**
   * @return the kind that the profile carries when a plugin declares it, else null
   */
  public String getDisplayedKind(Profile profile) {
    Object kind = profile == null ? null : profile.getProperty(Profile.ACCOUNT_KIND);
    // A kind that no plugin declares any more is shown as null, even though the profile still
    // carries it.
    return kind instanceof String && getKinds().containsKey(kind) ? (String) kind : null;
  }

  /**
   * Checks that the modifier may set or clear the property on the profile.
   *
   * @throws IllegalAccessException for the account kind property, and for a property that the kind of
   *           the account administrates when the modifier is not an administrator or the kind of the
   *           account can't be read
   */
  public void checkPropertyUpdate(Profile profile, String propertyName, String modifier) throws IllegalAccessException {
    // Refused for every modifier, administrators included.
    if (Profile.ACCOUNT_KIND.equals(propertyName)) {
      throw new IllegalAccessException("profile.accountKind.readOnly");
    }
    // Every kind that administrates the property is checked. Being a member of any one of them is
    // enough to require an administrator.
    for (DeclaredKind declared : getKinds().values()) {
      if (!declared.adminOnlyProperties().contains(propertyName)) {
        continue;
      }
      boolean ofKind;
      try {
        ofKind = isMember(profile.getIdentity().getRemoteId(), declared.groupId());
      } catch (IllegalStateException e) {
        // The kind can't be ruled out, so the property stays protected
        IllegalAccessException refusal = new IllegalAccessException("profile.property.adminOnly");
        refusal.initCause(e);
        throw refusal;
      }
      if (ofKind && !isAdministrator(modifier)) {
        throw new IllegalAccessException("profile.property.adminOnly");
      }
    }
  }

  private boolean isAdministrator(String userName) {
    // A null modifier is never an administrator.
    org.welvelix.services.security.Identity aclIdentity = userName == null ? null : userAcl.getUserIdentity(userName);
    return aclIdentity != null && aclIdentity.isMemberOf(userAcl.getAdminGroups());
  }

  private boolean isMember(String userName, String groupId) {
    // A blank or null user is of no kind, and no membership is read for it.
    if (userName == null || userName.isBlank()) {
      return false;
    }
    try {
      Collection<Membership> memberships = organizationService.getMembershipHandler()
                                                              .findMembershipsByUserAndGroup(userName, groupId);
      return memberships != null && !memberships.isEmpty();
    } catch (Exception e) {
      // Answering false would let an account of the kind pass its protections
      throw new IllegalStateException("The memberships of user " + userName + " in group " + groupId
          + " can't be read", e);
    }
  }

  private Map<String, DeclaredKind> getKinds() {
    // Double-checked locking: the field is volatile so that other threads see a fully built map.
    // It is collected once, so plugins that arrive later are never seen.
    Map<String, DeclaredKind> result = kinds;
    if (result == null) {
      synchronized (this) {
        if (kinds == null) {
          kinds = collect();
        }
        result = kinds;
      }
    }
    return result;
  }

  /**
   * Reads each plugin once and keeps those whose kind and group no other kept plugin declares. The
   * plugins are arbitrated in the order of their kinds, then groups, so that the delivery order doesn't
   * decide; a full tie keeps the first collected.
   */
  private Map<String, DeclaredKind> collect() {
    List<DeclaredKind> candidates = new ArrayList<>();
    for (AccountKindPlugin plugin : pluginBeans) {
      DeclaredKind declared = read(plugin);
      if (declared != null) {
        candidates.add(declared);
      }
    }
    // Sorting before deduplicating makes the outcome order-free: with (b, /g) and (a, /g), a is
    // kept and b is ignored, whatever the delivery order.
    candidates.sort(Comparator.comparing(DeclaredKind::kind).thenComparing(DeclaredKind::groupId));
    Map<String, DeclaredKind> byKind = new TreeMap<>();
    Set<String> groupIds = new HashSet<>();
    for (DeclaredKind declared : candidates) {
      // containsKey is tested first, so a plugin refused for its kind doesn't reserve its group
      // for the plugins after it.
      if (byKind.containsKey(declared.kind()) || !groupIds.add(declared.groupId())) {
        LOG.warn("Account kind plugin " + declared.plugin() + " is ignored: its kind " + declared.kind()
            + " or its group " + declared.groupId() + " is already declared");
      } else {
        byKind.put(declared.kind(), declared);
      }
    }
    return Collections.unmodifiableMap(byKind);
  }

  private DeclaredKind read(AccountKindPlugin plugin) {
    if (plugin == null) {
      return null;
    }
    try {
      // Each getter is called once, here. An invalid plugin is still read in full before it is
      // refused.
      String kind = plugin.getKind();
      String groupId = plugin.getGroupId();
      Set<String> adminOnlyProperties = plugin.getAdminOnlyProperties();
      if (kind == null || !KIND_PATTERN.matcher(kind).matches() || groupId == null || groupId.isBlank()) {
        LOG.warn("Account kind plugin " + plugin + " is ignored: its kind '" + kind + "' or its group '" + groupId
            + "' is not valid");
        return null;
      }
      // The set is copied, so that a later change by the plugin doesn't alter what is enforced.
      return new DeclaredKind(plugin,
                              kind,
                              groupId,
                              adminOnlyProperties == null ? Set.of() : new HashSet<>(adminOnlyProperties));
    } catch (RuntimeException e) {
      LOG.warn("Account kind plugin " + plugin + " is ignored: it can't be read", e);
      return null;
    }
  }

  /** What a plugin declared, read once. */
  private record DeclaredKind(AccountKindPlugin plugin, String kind, String groupId, Set<String> adminOnlyProperties) {
  }

}
