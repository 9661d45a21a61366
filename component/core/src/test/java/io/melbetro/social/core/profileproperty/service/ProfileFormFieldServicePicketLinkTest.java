/*
 * Checks, in a live portal container, how the profile form field service keeps groups named
 * "/profile/<property>/<value>" and their memberships in step with group-synchronized profile
 * values, using the PicketLink IDM organization service. Each test creates a user and settings,
 * then writes values either through the service's validate-then-save path or directly through the
 * identity manager as a contact update. It waits for the asynchronous lifecycle tasks and then
 * reads groups and memberships from the organization service. setUp opens a request lifecycle that
 * tearDown closes, and the transaction is restarted after each write so that later reads run in a
 * fresh transaction. Every setting a test creates is recorded so that tearDown can delete it.
 */
package io.melbetro.social.core.profileproperty.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.melbetro.social.core.identity.service.AccountKindService;
import io.melbetro.social.core.profileproperty.constant.ProfileFormKind;
import io.melbetro.social.core.profileproperty.model.ProfilePropertyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.idm.PicketLinkIDMOrganizationServiceImpl;
import org.welvelix.social.common.lifecycle.LifeCycleCompletionService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.jpa.storage.dao.jpa.ProfilePropertyOptionDAO;
import org.welvelix.social.core.jpa.storage.dao.jpa.ProfilePropertySettingDAO;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.profileproperty.storage.ProfileSettingStorage;
import org.welvelix.social.core.storage.api.IdentityStorage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests of the profile form field service against the PicketLink IDM
 * organization service of the portal container.
 */
public class ProfileFormFieldServicePicketLinkTest {

  /**
   * Name given as the modifier to every form save and profile update.
   */
  private static final String           ADMINISTRATOR = "root";

  private PortalContainer               container;

  private OrganizationService           organizationService;

  private IdentityManager               identityManager;

  private ProfilePropertyService        profilePropertyService;

  private LifeCycleCompletionService    completionService;

  private ProfileFormFieldService       formFieldService;

  /**
   * Ids of the settings created by the current test, filled by both creation paths and deleted in
   * tearDown.
   */
  private List<Long>                    createdSettingIds = new ArrayList<>();

  @Before
  public void setUp() {
    container = PortalContainer.getInstance();
    // The container is made current before any component lookup.
    ExoContainerContext.setCurrentContainer(container);
    organizationService =
                        container.getComponentInstanceOfType(OrganizationService.class);
    // Fails at once if the container is set up with another organization service, and the message
    // names the class that was actually found.
    assertTrue("The organization service of this suite is the PicketLink IDM one, not "
        + String.valueOf(organizationService.getClass()),
               organizationService instanceof PicketLinkIDMOrganizationServiceImpl);
    identityManager = container.getComponentInstanceOfType(IdentityManager.class);
    profilePropertyService =
                           container.getComponentInstanceOfType(ProfilePropertyService.class);
    completionService =
                      container.getComponentInstanceOfType(LifeCycleCompletionService.class);
    // The service is built by hand from the container's storage, identity and account kind
    // components rather than looked up.
    formFieldService =
                     new ProfileFormFieldService(container.getComponentInstanceOfType(ProfileSettingStorage.class),
                                                 container.getComponentInstanceOfType(IdentityStorage.class),
                                                 identityManager,
                                                 container.getComponentInstanceOfType(AccountKindService.class));
    // Opens the request lifecycle that the tests restart transactions within and that tearDown
    // ends.
    RequestLifeCycle.begin(container);
  }

  @After
  public void tearDown() {
    try {
      // Restarts first so the deletes run in a fresh transaction after the test's last work; the
      // finally block ends the lifecycle even if a delete throws.
      RequestLifeCycle.restartTransaction();
      createdSettingIds.forEach(profilePropertyService::deleteProfilePropertySetting);
    } finally {
      RequestLifeCycle.end();
    }
  }

  @Test
  public void testAValueWhoseGroupIdIs200CharactersGetsItsGroupAndMembership() throws Exception { // NOSONAR
    // The value is sized so the full group id is exactly 200 characters: a 19-character name gives
    // a 29-character prefix (9 + 19 + 1), so the value is 171 "v" characters.
    String login = createUser();
    String name = uniqueName("bound");
    createSynchronizedSetting(name, false);
    // The group id is "/profile/<propertyName>/<value>".
    String value = "v".repeat(200 - groupIdPrefix(name).length());
    String groupId = groupIdPrefix(name) + value;
    assertEquals(200, groupId.length());

    // No stored profile is passed to validate here.
    save(login, List.of(single(name, value)), null);

    assertNotNull("Group " + groupId,
                  organizationService.getGroupHandler().findGroupById(groupId));
    assertTrue("Membership of " + groupId, isMember(login, groupId));
  }

  @Test
  public void testAClearedSynchronizedValueLeavesItsGroupsAndAnotherOneMoves() throws Exception { // NOSONAR
    // Covers four kinds of stored value: a plain string, a list holding one map, a multi-valued
    // list of two maps, and a value that is replaced rather than cleared.
    String login = createUser();
    // Synchronized settings of the kinds of stored value: a text one, a stored
    // one whose value is a list holding a sole entry, a multi-valued one and
    // one more which will be changed.
    String text = createSynchronizedSetting(uniqueName("text"), false);
    String storedList = createSynchronizedSetting(uniqueName("stored"), false);
    String multiValued = createSynchronizedSetting(uniqueName("multi"), true);
    String changed = createSynchronizedSetting(uniqueName("changed"), false);

    // The initial values are written straight to the profile, not through the form service, and
    // the loop below checks that this write alone creates all five memberships.
    Profile profile = profileOf(login);
    profile.setProperty(text, "alpha");
    profile.setProperty(storedList, valueList("beta"));
    profile.setProperty(multiValued, valueList("gamma", "delta"));
    profile.setProperty(changed, "before");
    writeContact(profile);
    for (String groupId : List.of(groupIdPrefix(text) + "alpha",
                                  groupIdPrefix(storedList) + "beta",
                                  groupIdPrefix(multiValued) + "gamma",
                                  groupIdPrefix(multiValued) + "delta",
                                  groupIdPrefix(changed) + "before")) {
      assertTrue("Membership of " + groupId + " before the clear",
                 isMember(login, groupId));
    }

    // Cleared ("" on the text and stored ones, an empty list on the
    // multi-valued one) and changed ("before" becomes "after") in a single edit.
    save(login, List.of(single(text, ""), single(storedList, ""),
                        multi(multiValued, List.of()), single(changed, "after")
    ), profileOf(login));
    assertClearedAndMoved(login, text, storedList, multiValued, changed);

    // A later profile write must not restore the memberships of the previous
    // values.
    Profile laterProfile = profileOf(login);
    laterProfile.setProperty("city", "Tunis");
    writeContact(laterProfile);
    assertClearedAndMoved(login, text, storedList, multiValued, changed);
  }

  @Test
  public void testASettingOnlyTheStoreHoldsIsWrittenWithItsMemberships() throws Exception { // NOSONAR
    // The setting is written only to the store, bypassing the profile property service, so the
    // form service has to find it there.
    String login = createUser();
    // Initialize the cache of the settings list before creating the setting
    // directly in the profile property store.
    profilePropertyService.getPropertySettings();
    String name = uniqueName("store");
    ProfilePropertySetting setting = newSetting(name, false);
    // A separate storage instance built straight from the DAOs, so the save does not pass through
    // the service.
    ProfileSettingStorage storeOnly =
                                    new ProfileSettingStorage(container.getComponentInstanceOfType(ProfilePropertySettingDAO.class),
                                                              container.getComponentInstanceOfType(ProfilePropertyOptionDAO.class));
    createdSettingIds.add(storeOnly.saveProfilePropertySetting(setting, true).getId());
    RequestLifeCycle.restartTransaction();

    // Proves the cache really lacks the setting, so the next assertion shows that the form service
    // reads beyond that cache.
    assertTrue("The cached settings list lacks " + name,
               profilePropertyService.getPropertySettings()
                                     .stream()
                                     .noneMatch(s -> name.equals(s.getPropertyName())));
    assertTrue("The form lists " + name,
               formFieldService.getSettings(ProfileFormKind.ACCOUNT)
                               .stream()
                               .anyMatch(s -> name.equals(s.getPropertyName())));

    // A first value, a change and a clear: each step adds the new value's membership and removes
    // the old one.
    save(login, List.of(single(name, "first")), null);
    assertTrue(isMember(login, groupIdPrefix(name) + "first"));
    save(login, List.of(single(name, "second")), profileOf(login));
    assertFalse(isMember(login, groupIdPrefix(name) + "first"));
    assertTrue(isMember(login, groupIdPrefix(name) + "second"));
    save(login, List.of(single(name, "")), profileOf(login));
    assertFalse(isMember(login, groupIdPrefix(name) + "second"));
  }

  /**
   * Shared by the clear test after the edit and again after the later contact write.
   */
  private void assertClearedAndMoved(String login,
                                     String text,
                                     String storedList,
                                     String multiValued,
                                     String changed) throws Exception {
    for (String groupId : List.of(groupIdPrefix(text) + "alpha",
                                  groupIdPrefix(storedList) + "beta",
                                  groupIdPrefix(multiValued) + "gamma",
                                  groupIdPrefix(multiValued) + "delta",
                                  groupIdPrefix(changed) + "before")) {
      assertFalse("Membership of " + groupId, isMember(login, groupId));
    }
    assertTrue("Membership of the changed value",
               isMember(login, groupIdPrefix(changed) + "after"));
  }

  /**
   * validate turns the submitted values into the profile map for the account form, checked against
   * the stored profile (null for a first edit), and save applies that map.
   */
  private void save(String login, List<ProfilePropertyValue> values, Profile stored) throws Exception { // NOSONAR
    Map<String, Object> profileValues =
                                      formFieldService.validate(values, ProfileFormKind.ACCOUNT, false, stored);
    formFieldService.save(login, profileValues, ADMINISTRATOR);
    waitForTheSynchronization();
  }

  /**
   * Marks the update as a contact change; a mutable list is used so the profile can change it.
   */
  private void writeContact(Profile profile) {
    profile.setListUpdateTypes(new ArrayList<>(List.of(Profile.UpdateType.CONTACT)));
    identityManager.updateProfile(profile, ADMINISTRATOR, false);
    waitForTheSynchronization();
  }

  /**
   * The timeout is passed through unchanged to the completion service; the restart lets the
   * following reads see the committed results.
   */
  private void waitForTheSynchronization() {
    // Waits for the asynchronous lifecycle tasks before reading their results.
    completionService.waitAllTaskFinished(10000);
    RequestLifeCycle.restartTransaction();
  }

  /**
   * Any membership type between the user and the group counts.
   */
  private boolean isMember(String login, String groupId) throws Exception { // NOSONAR
    return !organizationService.getMembershipHandler()
                               .findMembershipsByUserAndGroup(login, groupId)
                               .isEmpty();
  }

  /**
   * Looks the identity up under the "organization" provider, creating it when absent.
   */
  private Profile profileOf(String login) {
    return identityManager.getOrCreateIdentity("organization",
                                               login)
                          .getProfile();
  }

  /**
   * nanoTime keeps logins unique across tests and runs, and the email is derived from the login.
   */
  private String createUser() throws Exception {
    String login = "fields" + System.nanoTime();
    UserHandler userHandler = organizationService.getUserHandler();
    User user = userHandler.createUserInstance(login);
    user.setFirstName("Jane");
    user.setLastName("Doe");
    user.setEmail(login + "@example.com");
    user.setPassword("Password1!");
    userHandler.createUser(user, false);

    // Ensures the identity of the new user exists.
    Identity identity =
                      identityManager.getOrCreateIdentity("organization",
                                                          login);
    assertNotNull(identity);
    // Restarts so the new user and identity are committed before the test uses them.
    RequestLifeCycle.restartTransaction();
    return login;
  }

  // Creates a group synchronized setting through the profile property service.
  private String createSynchronizedSetting(String name, boolean multiValued) throws Exception { // NOSONAR
    // Created through the service, unlike the store-only setting; the id is recorded for cleanup
    // and the name is returned for the test to use.
    ProfilePropertySetting setting =
                                   profilePropertyService.createPropertySetting(newSetting(name, multiValued));
    createdSettingIds.add(setting.getId());
    RequestLifeCycle.restartTransaction();
    return name;
  }

  /**
   * Group synchronization is on and the setting is listed on the account form, so validate for the
   * account form accepts values for it.
   */
  private ProfilePropertySetting newSetting(String name, boolean multiValued) {
    ProfilePropertySetting setting = new ProfilePropertySetting();
    setting.setPropertyName(name);
    setting.setPropertyType("text");
    setting.setActive(true);
    setting.setEditable(true);
    setting.setVisible(true);
    setting.setGroupSynchronized(true);
    setting.setMultiValued(multiValued);
    setting.setOrder(0);
    setting.setListedOnAccountForm(true);
    return setting;
  }

  private String uniqueName(String prefix) {
    return prefix + System.nanoTime();
  }

  /**
   * With the name "text1" the prefix is "/profile/text1/", and appending "alpha" gives the group
   * id "/profile/text1/alpha".
   */
  private String groupIdPrefix(String name) {
    return "/profile/" + name + "/";
  }

  /**
   * Builds the stored shape of list values: one map per entry, each with a single "value" key.
   */
  private ArrayList<Map<String, String>> valueList(String... values) { // NOSONAR
    ArrayList<Map<String, String>> list = new ArrayList<>();
    for (String value : values) {
      Map<String, String> map = new HashMap<>();
      map.put("value", value);
      list.add(map);
    }
    return list;
  }

  /**
   * A single value with no list, as submitted for one-valued settings; an empty string clears it.
   */
  private ProfilePropertyValue single(String name, String value) {
    return new ProfilePropertyValue(name, value, null);
  }

  /**
   * A list of values with no single value, as submitted for multi-valued settings; an empty list
   * clears it.
   */
  private ProfilePropertyValue multi(String name, List<String> values) {
    return new ProfilePropertyValue(name, null, values);
  }

}
