package org.welvelix.social.core.profile;

import static io.melbetro.social.core.profileproperty.constant.ProfileFormKind.ACCOUNT;
import static io.melbetro.social.core.profileproperty.constant.ProfileFormKind.REGISTRATION;

import io.melbetro.social.core.identity.service.AccountKindService;
import io.melbetro.social.core.profileproperty.constant.ProfileFormKind;
import io.melbetro.social.core.profileproperty.exception.ProfileFormFieldException;
import io.melbetro.social.core.profileproperty.model.ProfilePropertyValue;
import io.melbetro.social.core.profileproperty.service.ProfileFormFieldService;
import io.melbetro.social.core.profileproperty.storage.CachedProfileSettingStorage;
import io.melbetro.social.core.profileproperty.util.ProfilePropertyValueUtil;
import io.melbetro.social.translation.service.TranslationService;

import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.welvelix.commons.ObjectAlreadyExistsException;
import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.commons.search.index.IndexingService;
import org.welvelix.services.listener.ListenerService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.jpa.storage.RDBMSIdentityStorageImpl;
import org.welvelix.social.core.jpa.storage.dao.jpa.ProfilePropertyOptionDAO;
import org.welvelix.social.core.jpa.storage.dao.jpa.ProfilePropertySettingDAO;
import org.welvelix.social.core.jpa.storage.entity.ProfilePropertySettingEntity;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.ProfilePropertyServiceImpl;
import org.welvelix.social.core.profileproperty.model.ProfilePropertyOption;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.profileproperty.storage.ProfileSettingStorage;
import org.welvelix.social.core.storage.api.IdentityStorage;
import org.welvelix.social.core.test.AbstractCoreTest;
import org.junit.Assert;

public class ProfilePropertyListingTest extends AbstractCoreTest {

  private static final String            NAME_200                     = "a".repeat(200);

  private static final String            NAME_201                     = "a".repeat(201);

  private ProfilePropertyService         profilePropertyService;

  private ProfilePropertySettingDAO      profilePropertySettingDAO;

  private ProfileSettingStorage          profileSettingStorage;

  @Override
  public void setUp() throws Exception {
    super.setUp();
    this.profilePropertyService = getService(ProfilePropertyService.class);
    this.profilePropertySettingDAO = getService(ProfilePropertySettingDAO.class);
    this.profileSettingStorage = getService(ProfileSettingStorage.class);

    cleanData();
  }

  @Override
  public void tearDown() throws Exception {
    cleanData();
    super.tearDown();
  }

  public void testAListableSettingKeepsBothFlagsOnCreationAndUpdate() throws Exception { // NOSONAR
    ProfilePropertySetting setting = createListed("department", s -> {});
    assertListed(setting.getId(), true, true);
    assertEquals(List.of(setting.getId()), listedIds(ACCOUNT));
    assertEquals(List.of(setting.getId()), listedIds(REGISTRATION));

    // unlisting from the registration form keeps the account form flag
    setting = copyOf(setting.getId());
    setting.setListedOnRegistration(false);
    profilePropertyService.updatePropertySetting(setting);

    assertListed(setting.getId(), true, false);
    assertEquals(List.of(setting.getId()), listedIds(ACCOUNT));
    assertEquals(List.of(), listedIds(REGISTRATION));
  }

  public void testANonEditableSettingIsNeverListed() throws Exception { // NOSONAR
    ProfilePropertySetting setting = createListed("department", s -> s.setEditable(false));
    assertListed(setting.getId(), false, false);

    setting = createListed("team", s -> {});
    setting = copyOf(setting.getId());
    setting.setEditable(false);
    profilePropertyService.updatePropertySetting(setting);
    assertListed(setting.getId(), false, false);
  }

  public void testAReservedNameIsNeverListedWhateverItsCase() throws Exception { // NOSONAR
    for (String name : List.of("Avatar", "Experiences", "skills", "Url", "EXTERNAL", "UserName", "FirstName", "fullname")) {
      ProfilePropertySetting setting = createListed(name, s -> {});
      assertListed(setting.getId(), false, false);
    }
  }

  public void testANameOverTwoHundredCharactersIsNeverListed() throws Exception { // NOSONAR
    ProfilePropertySetting setting = createListed(NAME_201, s -> {});
    assertListed(setting.getId(), false, false);

    setting = createListed(NAME_200, s -> {});
    assertListed(setting.getId(), true, true);
  }

  public void testAUserTypeSettingIsNeverListedInTheRegistrationForm() throws Exception { // NOSONAR
    ProfilePropertySetting setting = createListed("assistant", s -> s.setPropertyType("user"));
    assertListed(setting.getId(), true, false);
  }

  public void testAGroupSynchronizedNameIsListedOnlyWithACleanedNameOfOneTo189Characters() throws Exception {
    assertListed(createListed("s".repeat(189), s -> s.setGroupSynchronized(true)).getId(), true, true);
    assertListed(createListed("t".repeat(190), s -> s.setGroupSynchronized(true)).getId(), false, false);
    // 'é' counts twice
    assertListed(createListed("é".repeat(95), s -> s.setGroupSynchronized(true)).getId(), false, false);
    // Nothing left once the spaces are removed
    assertListed(createListed("\u00a0\u00a0", s -> s.setGroupSynchronized(true)).getId(), false, false);
    // A control character is not a Unicode space
    assertListed(createListed("\u0001", s -> s.setGroupSynchronized(true)).getId(), false, false);

    // The same name is listed when it is not group-synchronized
    assertListed(createListed("u".repeat(190), s -> {}).getId(), true, true);
    // A blank name that is not group-synchronized is listed
    assertListed(createListed("\u00a0\u00a0\u00a0", s -> {}).getId(), true, true);

    // An existing setting that becomes group-synchronized is checked too
    ProfilePropertySetting setting = createListed("v".repeat(190), s -> {});
    assertListed(setting.getId(), true, true);
    setting = copyOf(setting.getId());
    setting.setGroupSynchronized(true);
    profilePropertyService.updatePropertySetting(setting);
    assertListed(setting.getId(), false, false);
  }

  public void testASubFieldIsNeverListedAndClearsItsParentFlags() throws Exception { // NOSONAR
    ProfilePropertySetting parent = createListed("address", s -> {});
    long parentUpdated = parent.getUpdated();
    waitForTheClockToMove();

    ProfilePropertySetting child = createListed("street", s -> s.setParentId(parent.getId()));
    assertListed(child.getId(), false, false);

    assertListed(parent.getId(), false, false);
    assertTrue("The parent's update date moves with its flags",
               profilePropertyService.getProfileSettingById(parent.getId()).getUpdated().longValue() > parentUpdated);

    // ... even when the parent is later saved with HasChildProperties=false
    ProfilePropertySetting parentToSave = copyOf(parent.getId());
    parentToSave.setHasChildProperties(false);
    parentToSave.setListedOnAccountForm(true);
    parentToSave.setListedOnRegistration(true);
    profilePropertyService.updatePropertySetting(parentToSave);
    assertListed(parent.getId(), false, false);
  }

  public void testAReParentedSettingClearsItsNewParentFlags() throws Exception { // NOSONAR
    ProfilePropertySetting parent = createListed("address", s -> {});
    ProfilePropertySetting setting = createListed("street", s -> {});
    assertListed(parent.getId(), true, true);
    assertListed(setting.getId(), true, true);

    setting = copyOf(setting.getId());
    setting.setParentId(parent.getId());
    profilePropertyService.updatePropertySetting(setting);
    assertListed(setting.getId(), false, false);
    assertListed(parent.getId(), false, false);
  }

  public void testTheParentReadByNameKnowsOfItsSubFields() throws Exception { // NOSONAR
    ProfilePropertySetting parent = profilePropertyService.createPropertySetting(newSetting("address"));
    assertFalse(profilePropertyService.getProfileSettingByName("address").isHasChildProperties());

    ProfilePropertySetting child = newSetting("street");
    child.setParentId(parent.getId());
    child = profilePropertyService.createPropertySetting(child);
    assertTrue(profilePropertyService.getProfileSettingByName("address").isHasChildProperties());

    profilePropertyService.deleteProfilePropertySetting(child.getId());
    assertFalse(profilePropertyService.getProfileSettingByName("address").isHasChildProperties());
  }

  public void testASettingWithNoTypeKeepsItsFlagsAndItsNullType() throws Exception { // NOSONAR
    // A setting whose type is null : having no type does not forbid the flags
    ProfilePropertySetting setting = createListed("legacy", s -> s.setPropertyType(null));
    setting = profilePropertyService.getProfileSettingById(setting.getId());
    assertNull(setting.getPropertyType());
    assertListed(setting.getId(), true, true);

    // Toggling the other flags keeps the null type and the listed flags
    setting = copyOf(setting.getId());
    setting.setActive(false);
    profilePropertyService.updatePropertySetting(setting);
    setting = profilePropertyService.getProfileSettingById(setting.getId());
    assertNull(setting.getPropertyType());
    assertFalse(setting.isActive());
    assertListed(setting.getId(), true, true);

    // Renaming it keeps the type null
    setting = copyOf(setting.getId());
    setting.setPropertyName("legacyRenamed");
    profilePropertyService.updatePropertySetting(setting);
    setting = profilePropertyService.getProfileSettingById(setting.getId());
    assertEquals("legacyRenamed", setting.getPropertyName());
    assertNull(setting.getPropertyType());
    assertListed(setting.getId(), true, true);

    // Assigning the user type is still refused ...
    ProfilePropertySetting toUserType = copyOf(setting.getId());
    toUserType.setPropertyType("user");
    Assert.assertThrows(IllegalArgumentException.class, () -> profilePropertyService.updatePropertySetting(toUserType));

    // ... while a concrete type is accepted and keeps the listed flags
    setting = copyOf(setting.getId());
    setting.setPropertyType("text");
    profilePropertyService.updatePropertySetting(setting);
    setting = profilePropertyService.getProfileSettingById(setting.getId());
    assertEquals("text", setting.getPropertyType());
    assertListed(setting.getId(), true, true);
  }

  public void testADuplicateNameCachedAsMissingAnswersObjectAlreadyExists() { // NOSONAR
    // "duplicate" is written straight to the reference data, bypassing the storage
    // and its caches' invalidation : getProfileSettingByName caches the miss
    assertNull(profilePropertyService.getProfileSettingByName("duplicate"));
    ProfilePropertySettingEntity entity = new ProfilePropertySettingEntity();
    entity.setPropertyName("duplicate");
    entity.setPropertyType("text");
    entity.setOrder(1L);
    profilePropertySettingDAO.create(entity);
    restartTransaction();

    // The service believes the name is free (negative cache) : the creation
    // is answered with ObjectAlreadyExistsException
    ProfilePropertySetting setting = newSetting("duplicate");
    Assert.assertThrows(ObjectAlreadyExistsException.class, () -> profilePropertyService.createPropertySetting(setting));
  }

  public void testTheParentSwitchOffAndTheSaveCommitTogether() throws Exception { // NOSONAR
    ProfilePropertySetting parent = createListed("address", s -> {});
    restartTransaction();

    // The parent's switch-off fails once it is done : the request fails
    ProfileSettingStorage failingStorage = new ProfileSettingStorage(profilePropertySettingDAO,
                                                                     getService(ProfilePropertyOptionDAO.class)) {
      @Override
      public boolean clearListingFlags(Long id) {
        super.clearListingFlags(id);
        throw new IllegalStateException("The parent's switch-off failed");
      }
    };
    ProfilePropertyServiceImpl failingService = new ProfilePropertyServiceImpl(null,
                                                                               failingStorage,
                                                                               getService(SettingService.class),
                                                                               getService(IndexingService.class),
                                                                               getService(ListenerService.class),
                                                                               getService(TranslationService.class));

    ProfilePropertySetting child = newSetting("street");
    child.setParentId(parent.getId());
    Assert.assertThrows(RuntimeException.class, () -> failingService.createPropertySetting(child));
    restartTransaction();

    // Neither the switch-off nor the insert were committed
    assertNull("The sub-field's insert is rolled back", profilePropertySettingDAO.findProfileSettingByName("street"));
    ProfilePropertySettingEntity storedParent = profilePropertySettingDAO.find(parent.getId());
    assertTrue("The parent's switch-off is rolled back", storedParent.isListedOnAccountForm());
    assertTrue(storedParent.isListedOnRegistration());
  }

  public void testTheParentReadAfterASubFieldCreationCarriesItsFlagsAndAConcurrentChange() throws Exception { // NOSONAR
    ProfilePropertySetting parent = createListed("address", s -> {});
    long parentUpdated = parent.getUpdated();
    restartTransaction();
    // Only the storage cache is flushed
    getService(CachedProfileSettingStorage.class).clearCaches();

    waitForTheClockToMove();

    // Another writer flips another property of the parent, a property the
    // request never moves
    assertTrue(profilePropertyService.getProfileSettingById(parent.getId()).isEditable());
    commitInAnotherEntityManager("UPDATE SocProfileSettingEntity s SET s.isEditable = false WHERE s.id = " + parent.getId());

    ProfilePropertySetting child = newSetting("street");
    child.setParentId(parent.getId());
    profilePropertyService.createPropertySetting(child);

    assertParentReadBack(parent.getId(), parentUpdated);
    restartTransaction();
    assertParentReadBack(parent.getId(), parentUpdated);
  }

  public void testTheParentReadAfterAReParentingCarriesItsFlagsAndAConcurrentChange() throws Exception { // NOSONAR
    ProfilePropertySetting parent = createListed("address", s -> {});
    ProfilePropertySetting setting = createListed("street", s -> {});
    long parentUpdated = parent.getUpdated();
    restartTransaction();
    getService(CachedProfileSettingStorage.class).clearCaches();

    waitForTheClockToMove();

    assertTrue(profilePropertyService.getProfileSettingById(parent.getId()).isEditable());
    commitInAnotherEntityManager("UPDATE SocProfileSettingEntity s SET s.isEditable = false WHERE s.id = " + parent.getId());

    setting = copyOf(setting.getId());
    setting.setParentId(parent.getId());
    profilePropertyService.updatePropertySetting(setting);

    assertParentReadBack(parent.getId(), parentUpdated);
    restartTransaction();
    assertParentReadBack(parent.getId(), parentUpdated);
  }

  public void testTheParentSwitchOffWritesOnlyTheListingColumns() throws Exception { // NOSONAR
    // editable=true, as required to be listed
    ProfilePropertySetting parent = createListed("address", s -> {});
    restartTransaction();
    // No cache survives : the read below is the first reader of the parent
    getService(CachedProfileSettingStorage.class).clearCaches();
    assertNotNull(profilePropertySettingDAO.find(parent.getId()));

    // Another writer changes every other column of the parent after it was read
    commitInAnotherEntityManager("UPDATE SocProfileSettingEntity s SET s.isEditable = false, s.isVisible = false, "
        + "s.isActive = false, s.isRequired = true, s.isMultiValued = true, s.isHiddenable = false, "
        + "s.indexInAnalytics = true, s.order = 77, s.propertyType = 'concurrent', s.propertyName = 'concurrentName', "
        + "s.isGroupSynchronized = true, s.isDropdownList = true, s.parentId = 999 WHERE s.id = " + parent.getId());

    ProfilePropertySetting child = newSetting("street");
    child.setParentId(parent.getId());
    profilePropertyService.createPropertySetting(child);
    restartTransaction();

    ProfilePropertySettingEntity stored = profilePropertySettingDAO.find(parent.getId());
    assertFalse(stored.isListedOnAccountForm());
    assertFalse(stored.isListedOnRegistration());
    // The other columns keep their committed values
    assertFalse(stored.isEditable());
    assertFalse(stored.isVisible());
    assertFalse(stored.isActive());
    assertTrue(stored.isRequired());
    assertTrue(stored.isMultiValued());
    assertFalse(stored.isHiddenable());
    assertTrue(stored.isIndexInAnalytics());
    assertEquals(Long.valueOf(77), stored.getOrder());
    assertEquals("concurrent", stored.getPropertyType());
    assertEquals("concurrentName", stored.getPropertyName());
    assertTrue(stored.isGroupSynchronized());
    assertTrue(stored.isDropdownList());
    assertEquals(Long.valueOf(999), stored.getParentId());
  }

  public void testTheFormsAllowListFollowsTheStoreWhileTheCachesHoldThePreviousState() throws Exception { // NOSONAR
    ProfileFormFieldService formFieldService = newProfileFormFieldService();
    ProfilePropertySetting unlisted = createListed("department", s -> s.setOrder(1L));
    ProfilePropertySetting locked = createListed("team", s -> s.setOrder(2L));
    restartTransaction();

    // Both caches are warm with the flags and the editability both properties
    // carry
    warmCaches(unlisted, locked);
    assertEquals(List.of(unlisted.getId(), locked.getId()), ids(formFieldService.getSettings(ACCOUNT)));

    restartTransaction();

    // Another process revokes the editability of one property and withdraws
    // the other from the account form, behind the request's back : the
    // caches keep the previous flags
    commitInAnotherEntityManager("UPDATE SocProfileSettingEntity s SET s.listedOnAccountForm = false WHERE s.id = "
        + unlisted.getId());
    commitInAnotherEntityManager("UPDATE SocProfileSettingEntity s SET s.isEditable = false WHERE s.id = " + locked.getId());
    restartTransaction();

    // Both cached copies are stale
    assertTrue("The cached setting is still listed", cachedSetting(unlisted).isListedOnAccountForm());
    assertTrue("The cached setting is still editable", cachedSetting(locked).isEditable());

    // The account form retrieves its configuration itself, the flags are
    // read from the reference data rather than the caches, both properties
    // are withdrawn
    assertEquals(List.of(), ids(formFieldService.getSettings(ACCOUNT)));
    // The registration form still lists the unlocked property
    assertEquals(List.of(unlisted.getId()), ids(formFieldService.getSettings(REGISTRATION)));

    // Saving the account form is refused for both, the withdrawal is
    // enforced on the server side too
    for (String name : List.of("department", "team")) {
      List<ProfilePropertyValue> notListed = List.of(new ProfilePropertyValue(name, "x", null));
      ProfileFormFieldException exception = Assert.assertThrows(ProfileFormFieldException.class,
                                                                () -> formFieldService.validate(notListed, ACCOUNT, false, null));
      assertEquals("profile.formField.notAllowed", exception.getMessage());
      assertEquals(name, exception.getPropertyName());
    }
  }

  public void testAStoredFormOf2000UnitsIsStoredAndOneUnitMoreIsRefusedBeforeStorage() throws Exception { // NOSONAR
    ProfileFormFieldService formFieldService = newProfileFormFieldService();
    createListed("languages", s -> s.setMultiValued(true));

    Identity identity = createOrUpdateIdentity("demo");
    // \ud83d\ude00 outside the Base Multilingual Plane, \u2019 out of
    // latin 1. The first is 2000 units, the second 2001.
    String fits = "a".repeat(1978) + "\ud83d\ude00\u2019";
    String exceeds = "a" + fits;
    restartTransaction();
    try {
      // Exactly the 2000 units
      Map<String, Object> values = formFieldService.validate(List.of(new ProfilePropertyValue("languages",
                                                                                              null,
                                                                                              List.of(fits))),
                                                             REGISTRATION,
                                                             true,
                                                             null);
      assertEquals(2000, ProfilePropertyValueUtil.storedLength(values.get("languages")));

      formFieldService.save("demo", values, "demo");
      restartTransaction();
      assertEquals(List.of(Map.of("value", fits)), storedProperty(identity, "languages"));

      // One unit more is refused
      List<ProfilePropertyValue> tooLong = List.of(new ProfilePropertyValue("languages", null, List.of(exceeds)));
      ProfileFormFieldException exception = Assert.assertThrows(ProfileFormFieldException.class,
                                                                () -> formFieldService.validate(tooLong, REGISTRATION, true, null));
      assertEquals("profile.formField.tooLong", exception.getMessage());

      // Nothing was persisted on top of the previous save
      assertEquals(List.of(Map.of("value", fits)), storedProperty(identity, "languages"));
    } finally {
      restartTransaction();
      Profile profile = getService(RDBMSIdentityStorageImpl.class).loadProfile(new Profile(identity));
      profile.removeProperty("languages");
      getService(IdentityStorage.class).updateProfile(profile);
      restartTransaction();
    }
  }

  public void testADropdownReadInTheRequestOfItsCreationListsItsOptions() throws Exception { // NOSONAR
    ProfilePropertySetting setting = newSetting("country");
    setting.setPropertyOptions(List.of(new ProfilePropertyOption(null, "France", null),
                                       new ProfilePropertyOption(null, "Spain", null)));
    setting = profilePropertyService.createPropertySetting(setting);

    assertEquals(2, profilePropertyService.getProfileSettingById(setting.getId()).getPropertyOptions().size());
  }

  public void testAnOptionLeftOutOfAnUpdateIsNoLongerStored() throws Exception { // NOSONAR
    ProfilePropertySetting setting = newSetting("country");
    setting.setPropertyOptions(List.of(new ProfilePropertyOption(null, "France", null),
                                       new ProfilePropertyOption(null, "Spain", null)));
    Long id = profilePropertyService.createPropertySetting(setting).getId();
    restartTransaction();

    setting = copyOf(id);
    setting.setPropertyOptions(List.of(setting.getPropertyOptions().get(0)));
    profilePropertyService.updatePropertySetting(setting);
    restartTransaction();

    assertEquals(setting.getPropertyOptions(), copyOf(setting.getId()).getPropertyOptions());
  }

  private ProfileFormFieldService newProfileFormFieldService() {
    return new ProfileFormFieldService(profileSettingStorage,
                                       getService(IdentityStorage.class),
                                       identityManager,
                                       getService(AccountKindService.class));
  }

  private void warmCaches(ProfilePropertySetting... settings) {
    profilePropertyService.getPropertySettings();
    for (ProfilePropertySetting setting : settings) {
      profilePropertyService.getProfileSettingById(setting.getId());
      profilePropertyService.getProfileSettingByName(setting.getPropertyName());
    }
  }

  private ProfilePropertySetting cachedSetting(ProfilePropertySetting setting) {
    return profilePropertyService.getPropertySettings()
                                 .stream()
                                 .filter(cached -> cached.getId().equals(setting.getId()))
                                 .findFirst()
                                 .orElseThrow();
  }

  private List<Long> ids(List<ProfilePropertySetting> settings) {
    return settings.stream().map(ProfilePropertySetting::getId).toList();
  }

  private Object storedProperty(Identity identity, String name) {
    return getService(RDBMSIdentityStorageImpl.class).loadProfile(new Profile(identity)).getProperty(name);
  }

  private void assertParentReadBack(Long parentId, long parentUpdated) {
    // The parent's flags are switched off and its update date moves with them
    ProfilePropertySetting read = profilePropertyService.getProfileSettingById(parentId);
    assertFalse(read.isListedOnAccountForm());
    assertFalse(read.isListedOnRegistration());
    assertTrue(read.getUpdated().longValue() > parentUpdated);

    // A change committed since the request first read the parent is not
    // dropped by its switch-off committed afterwards
    read = profilePropertyService.getProfileSettingById(parentId);
    assertFalse(read.isListedOnAccountForm());
    assertFalse("A change committed by another writer after the request first read the parent",
                read.isEditable());
  }

  private void commitInAnotherEntityManager(String jpql) {
    EntityManager current = getService(EntityManagerService.class).getEntityManager();
    EntityManager other = current.getEntityManagerFactory().createEntityManager();
    try {
      other.getTransaction().begin();
      assertEquals(1, other.createQuery(jpql).executeUpdate());
      other.getTransaction().commit();
    } finally {
      other.close();
    }
  }

  private ProfilePropertySetting createListed(String name, Consumer<ProfilePropertySetting> configurer) throws Exception {
    ProfilePropertySetting setting = newSetting(name);
    setting.setListedOnAccountForm(true);
    setting.setListedOnRegistration(true);
    configurer.accept(setting);
    return profilePropertyService.createPropertySetting(setting);
  }

  private ProfilePropertySetting copyOf(Long id) {
    ProfilePropertySetting stored = profilePropertyService.getProfileSettingById(id);
    ProfilePropertySetting copy = new ProfilePropertySetting();
    copy.setId(stored.getId());
    copy.setPropertyName(stored.getPropertyName());
    copy.setPropertyType(stored.getPropertyType());
    copy.setDropdownList(stored.isDropdownList());
    copy.setVisible(stored.isVisible());
    copy.setEditable(stored.isEditable());
    copy.setParentId(stored.getParentId());
    copy.setOrder(stored.getOrder());
    copy.setActive(stored.isActive());
    copy.setGroupSynchronized(stored.isGroupSynchronized());
    copy.setHiddenbale(stored.isHiddenbale());
    copy.setIndexInAnalytics(stored.isIndexInAnalytics());
    copy.setRequired(stored.isRequired());
    copy.setMultiValued(stored.isMultiValued());
    copy.setPropertyOptions(stored.getPropertyOptions());
    copy.setUpdated(stored.getUpdated());
    copy.setListedOnAccountForm(stored.isListedOnAccountForm());
    copy.setListedOnRegistration(stored.isListedOnRegistration());
    return copy;
  }

  private ProfilePropertySetting newSetting(String name) {
    ProfilePropertySetting setting = new ProfilePropertySetting();
    setting.setPropertyName(name);
    setting.setPropertyType("text");
    setting.setActive(true);
    setting.setEditable(true);
    setting.setVisible(true);
    setting.setOrder(0L);
    return setting;
  }

  private void assertListed(Long id, boolean listedOnAccountForm, boolean listedOnRegistration) {
    ProfilePropertySetting setting = profilePropertyService.getProfileSettingById(id);
    assertEquals("Listed in account form of " + setting.getPropertyName(),
                 listedOnAccountForm,
                 setting.isListedOnAccountForm());
    assertEquals("Listed in registration form of " + setting.getPropertyName(),
                 listedOnRegistration,
                 setting.isListedOnRegistration());
  }

  private List<Long> listedIds(ProfileFormKind formKind) {
    return profileSettingStorage.getListedSettings(formKind).stream().map(ProfilePropertySetting::getId).toList();
  }

  private void waitForTheClockToMove() {
    long now = System.currentTimeMillis();
    while (System.currentTimeMillis() <= now) {
      Thread.onSpinWait();
    }
  }

  private void cleanData() {
    restartTransaction();
    profilePropertySettingDAO.deleteAll();
    getService(CachedProfileSettingStorage.class).clearCaches();
  }

}
