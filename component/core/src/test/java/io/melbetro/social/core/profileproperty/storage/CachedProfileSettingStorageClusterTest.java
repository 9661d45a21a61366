/*
 * Simulates a two-node cluster to test that writes made through CachedProfileSettingStorage on one
 * node are visible to the other. A mocked ProfilePropertySettingDAO answers from the in-memory
 * store and hands out copies. Each node gets its own mocked CacheService, which wraps one shared
 * SerializingReplicatedCache per cache name in a node-local AsyncInvalidationExoCache.
 * TransactionCallbacks.afterCompletion is mocked statically to queue its callbacks, and tests run
 * them on demand to model the end of a transaction. Latches, the blocked-loader reference, the
 * duringUpdate hook, failingLoads and queriesFail let tests interleave a load with a save or model
 * a closed session.
 */
package io.melbetro.social.core.profileproperty.storage;

import static java.util.Comparator.comparing;
import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsLast;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import io.melbetro.common.TransactionCallbacks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.welvelix.services.cache.CacheService;
import org.welvelix.services.cache.ExoCache;
import org.welvelix.services.cache.concurrent.ConcurrentFIFOExoCache;
import org.welvelix.services.cache.invalidation.AsyncInvalidationExoCache;
import org.welvelix.services.cache.invalidation.HashCode;
import org.welvelix.social.core.jpa.storage.dao.jpa.ProfilePropertyOptionDAO;
import org.welvelix.social.core.jpa.storage.dao.jpa.ProfilePropertySettingDAO;
import org.welvelix.social.core.jpa.storage.entity.ProfilePropertyOptionEntity;
import org.welvelix.social.core.jpa.storage.entity.ProfilePropertySettingEntity;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;

/**
 * Checks that the changes made through {@link CachedProfileSettingStorage} on
 * a node are seen by another node. Both nodes share a store and replicated
 * caches, each node wrapping these caches in its own
 * {@link AsyncInvalidationExoCache}. The replicated caches serialize the values
 * they are given.
 */
public class CachedProfileSettingStorageClusterTest {

  /** The settings store shared by the cluster nodes: models the shared DB. */
  private final Map<Long, ProfilePropertySettingEntity>           store                   = new ConcurrentHashMap<>();

  /**
   * Serves both as the id generator in create and as the order source in newSetting, which uses
   * the id the next create will hand out, so order follows creation order.
   */
  private final AtomicLong                                        sequence                = new AtomicLong();

  /** The replicated backing cache per cache name, shared by all the nodes. */
  private final Map<String, ExoCache<Serializable, HashCode<Object>>> replicatedCaches        = new HashMap<>();

  /** The {@link AsyncInvalidationExoCache} wrappers per node and per cache name. */
  private final Map<String, Map<String, AsyncInvalidationExoCache>>   nodeCaches              = new HashMap<>();

  /** Used to block a loader after its store read. */
  private final AtomicReference<Thread>                           blockedLoader           = new AtomicReference<>();

  /**
   * Counted down by the blocked loader inside load once it has copied the store entry, so the
   * update hook continues only after the stale read has happened.
   */
  private final CountDownLatch                                    loaderBlocked           = new CountDownLatch(1);

  /**
   * Counted down by the test after the save returns, letting the blocked loader hand back the
   * stale entity it read earlier.
   */
  private final CountDownLatch                                    releaseLoader           = new CountDownLatch(1);

  /**
   * One-shot hook run inside the mocked update before the store write; getAndSet(null) makes it
   * run at most once.
   */
  private final AtomicReference<Runnable>                         duringUpdate            = new AtomicReference<>();

  /**
   * Ids whose find returns a DetachedEntity, whose options list throws when read.
   */
  private final Set<Long>                                         failingLoads            = ConcurrentHashMap.newKeySet();

  /**
   * Callbacks queued by the static afterCompletion mock; they run only when
   * runAfterCompletionCallbacks is called.
   */
  private final List<Runnable>                                    afterCompletionCallbacks = new ArrayList<>();

  /**
   * When set, findOrderedSettings and findProfileSettingByName throw, as with a closed session;
   * find, hasChildProperties and the write methods are not affected.
   */
  private volatile boolean                                        queriesFail;

  private ProfilePropertySettingDAO                               settingDAO;

  /**
   * Static mock bound to the test thread; it must be closed in tearDown, or the next test's
   * mockStatic on the same class fails.
   */
  private MockedStatic<TransactionCallbacks>            transactionCallbacks;

  /**
   * Both nodes share settingDAO and the replicated caches, but each has its own invalidation
   * wrappers.
   */
  private CachedProfileSettingStorage                             node1;

  private CachedProfileSettingStorage                             node2;

  @Before
  public void setUp() { // NOSONAR
    settingDAO = mock(ProfilePropertySettingDAO.class);
    // Delegates to load, which returns a copy, so an entity returned to the storage can't change
    // the store unless it is passed to create or update.
    when(settingDAO.find(any())).thenAnswer(invocation -> load(invocation.getArgument(0)));
    // failIfQueriesFail either throws or returns false, so the null branch is never taken;
    // settings are sorted by order with null orders last, and each one is copied.
    when(settingDAO.findOrderedSettings()).thenAnswer(invocation -> failIfQueriesFail() ? null
                                                                                        : store.values()
                                                                                               .stream()
                                                                                               .sorted(comparing(ProfilePropertySettingEntity::getOrder,
                                                                                                                 nullsLast(naturalOrder())))
                                                                                               .map(this::copy)
                                                                                               .toList());
    // Returns the first entity with that name, or null when none matches, which lets a node cache
    // a miss for the name.
    when(settingDAO.findProfileSettingByName(anyString())).thenAnswer(invocation -> failIfQueriesFail() ? null
                                                                                                        : store.values()
                                                                                                               .stream()
                                                                                                               .filter(e -> e.getPropertyName().equals(invocation.getArgument(0)))
                                                                                                               .findFirst()
                                                                                                               .map(this::copy)
                                                                                                               .orElse(null));
    // Computed from the live store on every call, so a parent's child flag follows re-parenting as
    // soon as the updated child is stored.
    when(settingDAO.hasChildProperties(any())).thenAnswer(invocation -> store.values().stream().anyMatch(e -> Objects.equals(e.getParentId(),
                                                                                                                           invocation.getArgument(0))));
    when(settingDAO.create(any())).thenAnswer(invocation -> {
      ProfilePropertySettingEntity entity = invocation.getArgument(0);
      // The id comes from the shared sequence, and a copy is stored, so later changes to the
      // returned entity reach the store only through update.
      entity.setId(sequence.incrementAndGet());
      store.put(entity.getId(), copy(entity));
      return entity;
    });
    when(settingDAO.update(any())).thenAnswer(invocation -> {
      // Runs the hook before the store write, so a load started inside the hook still reads the
      // state before this update.
      Runnable runnable = duringUpdate.getAndSet(null);
      if (runnable != null) {
        runnable.run();
      }
      ProfilePropertySettingEntity entity = invocation.getArgument(0);
      store.put(entity.getId(), copy(entity));
      return entity;
    });
    // Changes the stored entity in place rather than a copy, and returns false when the id is
    // missing or both listing flags are already false.
    when(settingDAO.clearListingFlags(any())).thenAnswer(invocation -> {
      ProfilePropertySettingEntity entity = store.get(invocation.getArgument(0));
      if (entity == null || (!entity.isListedOnAccountForm() && !entity.isListedOnRegistration())) {
        return false;
      }
      entity.setListedOnAccountForm(false);
      entity.setListedOnRegistration(false);
      entity.setUpdatedDate(new Date());
      return true;
    });
    doAnswer(invocation -> {
      ProfilePropertySettingEntity entity = invocation.getArgument(0);
      // Removing an id that is not present leaves the store unchanged.
      store.remove(entity.getId());
      return null;
    }).when(settingDAO).delete(any());

    transactionCallbacks = mockStatic(TransactionCallbacks.class);
    // Each registration is queued, not run, so tests decide when the transaction counts as
    // completed.
    transactionCallbacks.when(() -> TransactionCallbacks.afterCompletion(any()))
                        .thenAnswer(invocation -> afterCompletionCallbacks.add(invocation.getArgument(0)));

    // Both nodes are built only after the DAO and the static mock are in place, and they share the
    // replicatedCaches map.
    node1 = newNode("node1");
    node2 = newNode("node2");
  }

  @After
  public void tearDown() {
    transactionCallbacks.close();
  }

  @Test
  public void testACreatedSettingIsSeenAtOnceByTheOtherNode() {
    ProfilePropertySetting existing = node1.saveProfilePropertySetting(newSetting("existing"), true);
    // Node2 caches both the list and a miss
    assertEquals(1, node2.getPropertySettings().size());
    assertNull(node2.findProfileSettingByName("created"));

    ProfilePropertySetting created = node1.saveProfilePropertySetting(newSetting("created"), true);

    // Both ids are expected in creation order, because newSetting gave the first setting order 1
    // and the second order 2.
    assertEquals(List.of(existing.getId(), created.getId()),
                 node2.getPropertySettings().stream().map(ProfilePropertySetting::getId).toList());
    assertNotNull("A miss cached by the other node must be evicted", node2.findProfileSettingByName("created"));
    assertNotNull(node2.getProfileSettingById(created.getId()));
  }

  @Test
  public void testAnUnlistedOrNonEditableSettingIsSeenAtOnceByTheOtherNode() {
    ProfilePropertySetting setting = newSetting("department");
    setting.setListedOnAccountForm(true);
    setting.setListedOnRegistration(true);
    setting = node1.saveProfilePropertySetting(setting, true);
    // Fills node2's list, id and name entries, so the assertions below can pass only if node2's
    // cached copies are invalidated.
    loadEveryKey(node2, setting);
    assertTrue(node2.getProfileSettingById(setting.getId()).isListedOnAccountForm());

    // (1) Unlisted
    setting.setListedOnAccountForm(false);
    // The second argument is true for every creation in this class and false for every update of
    // an existing setting.
    node1.saveProfilePropertySetting(setting, false);

    assertFalse(node2.getProfileSettingById(setting.getId()).isListedOnAccountForm());
    assertFalse(node2.findProfileSettingByName("department").isListedOnAccountForm());
    // Index 0 is department, since it is the only stored setting.
    assertFalse(node2.getPropertySettings().get(0).isListedOnAccountForm());

    // (2) Non editable, once node2 has cached the editable flag
    loadEveryKey(node2, setting);
    setting.setEditable(false);
    node1.saveProfilePropertySetting(setting, false);

    assertFalse(node2.getProfileSettingById(setting.getId()).isEditable());
    assertFalse(node2.findProfileSettingByName("department").isEditable());
    assertFalse(node2.getPropertySettings().get(0).isEditable());
  }

  @Test
  public void testAReParentedSettingIsSeenAtOnceByTheOtherNode() {
    ProfilePropertySetting oldParent = node1.saveProfilePropertySetting(newSetting("oldParent"), true);
    ProfilePropertySetting newParent = node1.saveProfilePropertySetting(newSetting("newParent"), true);
    ProfilePropertySetting child = newSetting("child");
    child.setParentId(oldParent.getId());
    child = node1.saveProfilePropertySetting(child, true);
    loadEveryKey(node2, oldParent);
    loadEveryKey(node2, newParent);
    loadEveryKey(node2, child);
    // Both flags are computed from the store when node2 loads these parents, and node2 now has
    // them cached.
    assertTrue(node2.getProfileSettingById(oldParent.getId()).isHasChildProperties());
    assertFalse(node2.getProfileSettingById(newParent.getId()).isHasChildProperties());

    // Node1 moves the child to another parent
    child.setParentId(newParent.getId());
    // After this save the store puts the child under newParent, so node2 must drop both parents'
    // id entries for their child flags to flip.
    node1.saveProfilePropertySetting(child, false);

    assertFalse("The old parent's id must be evicted", node2.getProfileSettingById(oldParent.getId()).isHasChildProperties());
    assertTrue("The new parent's id must be evicted", node2.getProfileSettingById(newParent.getId()).isHasChildProperties());
    assertEquals(newParent.getId(), node2.findProfileSettingByName("child").getParentId());
  }

  @Test
  public void testARenamedSettingIsSeenAtOnceByTheOtherNodeUnderBothNames() {
    ProfilePropertySetting setting = node1.saveProfilePropertySetting(newSetting("oldName"), true);
    loadEveryKey(node2, setting);
    // Caches a miss for the new name on node2; the rename must evict it.
    assertNull(node2.findProfileSettingByName("newName"));

    setting.setPropertyName("newName");
    node1.saveProfilePropertySetting(setting, false);

    assertNull("The old name must be evicted", node2.findProfileSettingByName("oldName"));
    assertNotNull("A miss cached for the new name must be evicted", node2.findProfileSettingByName("newName"));
  }

  @Test
  public void testAClearedParentIsSeenAtOnceByTheOtherNode() {
    ProfilePropertySetting parent = newSetting("parent");
    parent.setListedOnAccountForm(true);
    parent = node1.saveProfilePropertySetting(parent, true);
    loadEveryKey(node2, parent);
    // The DAO returns true only because the parent is listed on the account form; the change is
    // made in the store, bypassing update.
    assertTrue(node1.clearListingFlags(parent.getId()));
    assertFalse(node2.getProfileSettingById(parent.getId()).isListedOnAccountForm());
    assertFalse(node2.findProfileSettingByName("parent").isListedOnAccountForm());
  }

  @Test
  public void testADeletedSettingIsSeenAtOnceByTheOtherNode() {
    ProfilePropertySetting kept = node1.saveProfilePropertySetting(newSetting("kept"), true);
    ProfilePropertySetting deleted = node1.saveProfilePropertySetting(newSetting("deleted"), true);
    loadEveryKey(node2, kept);
    loadEveryKey(node2, deleted);

    node1.deleteProfilePropertySetting(deleted.getId());

    assertEquals(List.of(kept.getId()),
                 node2.getPropertySettings().stream().map(ProfilePropertySetting::getId).toList());
    assertNull(node2.getProfileSettingById(deleted.getId()));
    assertNull(node2.findProfileSettingByName("deleted"));
  }

  @Test
  public void testADeletedIdStillInTheCachedListYieldsNoNullEntry() {
    ProfilePropertySetting kept = node1.saveProfilePropertySetting(newSetting("kept"), true);
    ProfilePropertySetting deleted = node1.saveProfilePropertySetting(newSetting("deleted"), true);
    assertEquals(2, node2.getPropertySettings().size());

    // Removes the setting from the store and drops only node2's id entry through removeLocal,
    // while node2's cached list still holds the deleted id.
    store.remove(deleted.getId());
    nodeCaches.get("node2").get("social.profileSettings").removeLocal(deleted.getId());

    List<ProfilePropertySetting> settings = node2.getPropertySettings();
    // The id lookup for the deleted entry now finds nothing, and the list must skip that entry
    // rather than hold a null.
    assertEquals(List.of(kept.getId()), settings.stream().map(ProfilePropertySetting::getId).toList());
  }

  @Test
  public void testAReadBeforeTheCommitIsEvictedOnceTheTransactionCompletes() {
    ProfilePropertySetting setting = node1.saveProfilePropertySetting(newSetting("department"), true);
    // Clears the callbacks queued by the creation, so the later run covers only the update's
    // callbacks.
    runAfterCompletionCallbacks();

    // Keeps the committed state from before the save
    ProfilePropertySettingEntity beforeSave = copy(store.get(setting.getId()));

    // Populate node1's then node2's caches with the old state
    loadEveryKey(node1, setting);
    // node1 is populated first, then node2, so both nodes hold the old state before the update.
    loadEveryKey(node2, setting);

    setting.setListedOnAccountForm(true);
    node1.saveProfilePropertySetting(setting, false);

    // Drops the id entry from the shared backing cache directly, so node2's next id read goes to
    // the store.
    replicatedCaches.get("social.profileSettings").remove(setting.getId());

    // A read sees the store as it was before the commit
    ProfilePropertySettingEntity saved = store.put(setting.getId(), beforeSave);
    assertFalse("Read before the commit", node2.getProfileSettingById(setting.getId()).isListedOnAccountForm());

    // The transaction completes: the after-completion callback re-evicts
    store.put(setting.getId(), saved);
    runAfterCompletionCallbacks();
    assertTrue(node2.getProfileSettingById(setting.getId()).isListedOnAccountForm());
  }

  @Test
  public void testAFailedReadBeforeAWriteDoesNotFailTheWrite() {
    ProfilePropertySetting deleted = node1.saveProfilePropertySetting(newSetting("deleted"), true);
    ProfilePropertySetting updated = node1.saveProfilePropertySetting(newSetting("updated"), true);
    // Loads of these settings and queries fail as with a closed session
    failingLoads.add(deleted.getId());
    failingLoads.add(updated.getId());
    queriesFail = true;

    node1.deleteProfilePropertySetting(deleted.getId());
    updated.setListedOnAccountForm(true);
    node1.saveProfilePropertySetting(updated, false);
    // Returns true because the save above stored the setting as listed on the account form.
    assertTrue(node1.clearListingFlags(updated.getId()));

    assertFalse(store.containsKey(deleted.getId()));
    // Shows that clearListingFlags ran after the save had set the flag.
    assertFalse(store.get(updated.getId()).isListedOnAccountForm());
  }

  @Test
  public void testALoadBlockedWhileASaveInvalidatesIsNotWrittenBack() throws Exception {
    ProfilePropertySetting setting = node1.saveProfilePropertySetting(newSetting("department"), true);
    // node1 has cached every entry, so the loader's read below misses only because the hook
    // removes the id entry.
    loadEveryKey(node1, setting);
    Long id = setting.getId();
    AtomicReference<ProfilePropertySetting> staleLoad = new AtomicReference<>();
    // The loader thread reads by id; once started from the hook, it misses the cache and blocks
    // inside load, since it is the registered blocked loader.
    Thread loader = new Thread(() -> staleLoad.set(node1.getProfileSettingById(id)), "blocked-loader");
    // Runs inside update, before the store write: it evicts node1's id entry, starts the loader
    // and waits until the loader has read the old state.
    duringUpdate.set(() -> {
      nodeCaches.get("node1").get("social.profileSettings").removeLocal(id);
      blockedLoader.set(loader);
      loader.start();
      awaitLatch(loaderBlocked); // The loader is blocked after its store read
    });

    setting.setListedOnAccountForm(true);
    // This save triggers the hook; after the hook returns, update stores the listed flag and the
    // storage invalidates while the loader is still blocked.
    node1.saveProfilePropertySetting(setting, false);
    // Releasing the loader lets it hand its stale entity back to the cache after the invalidation;
    // the join is bounded to 10 seconds.
    releaseLoader.countDown();
    loader.join(SECONDS.toMillis(10));

    assertNotNull(staleLoad.get());
    assertFalse("The blocked load read the store before the write", staleLoad.get().isListedOnAccountForm());
    assertTrue("The blocked load's value must not be cached once the save invalidated it",
               node1.getProfileSettingById(id).isListedOnAccountForm());
  }

  /**
   * Returns false whenever it does not throw, so it can throw from inside the expression-bodied
   * answers in setUp.
   */
  private boolean failIfQueriesFail() {
    if (queriesFail) {
      throw new IllegalStateException("Session/EntityManager is closed");
    }
    return false;
  }

  private void runAfterCompletionCallbacks() {
    // Copies and clears before running, so callbacks registered while these run are kept for the
    // next call and the list is not changed while being iterated.
    List<Runnable> callbacks = new ArrayList<>(afterCompletionCallbacks);
    afterCompletionCallbacks.clear();
    callbacks.forEach(Runnable::run);
  }

  /**
   * Creates a node observing the shared store through its own
   * {@link AsyncInvalidationExoCache} wrappers over the cluster replicated
   * caches.
   */
  private CachedProfileSettingStorage newNode(String nodeName) { // NOSONAR
    CacheService cacheService = mock(CacheService.class);
    // For each requested cache name, computeIfAbsent creates the shared backing cache on first
    // use, and every node that asks for that name wraps the same instance.
    when(cacheService.getCacheInstance(anyString())).thenAnswer(invocation -> {
      String cacheName = invocation.getArgument(0);
      AsyncInvalidationExoCache cache =
                                      new AsyncInvalidationExoCache(replicatedCaches.computeIfAbsent(cacheName,
                                                                                                     SerializingReplicatedCache::new));
      // Records the wrapper under the node's name so tests can act on one node's local cache, as
      // the removeLocal calls do.
      nodeCaches.computeIfAbsent(nodeName, key -> new HashMap<>()).put(cacheName, cache);
      return cache;
    });
    // The options DAO is a bare mock; copy gives every entity an empty options list.
    return new CachedProfileSettingStorage(cacheService, settingDAO, mock(ProfilePropertyOptionDAO.class));
  }

  private ProfilePropertySettingEntity load(Long id) {
    // Copies the stored entity, or returns null when the id is missing.
    ProfilePropertySettingEntity entity = copy(store.get(id));
    // Only existing entities in failingLoads become DetachedEntity, so a missing id still yields
    // null.
    if (entity != null && failingLoads.contains(id)) {
      entity = new DetachedEntity(entity);
    }
    // Only the registered loader thread blocks, and only after taking its copy, so the value it
    // returns predates any store write made while it waits.
    if (Thread.currentThread() == blockedLoader.get()) {
      loaderBlocked.countDown();
      awaitLatch(releaseLoader);
    }
    return entity;
  }

  private void loadEveryKey(CachedProfileSettingStorage node, ProfilePropertySetting setting) { // NOSONAR
    // Populates the three kinds of cache entries the tests check: the ordered list, the id entry
    // and the name entry.
    node.getPropertySettings();
    node.getProfileSettingById(setting.getId());
    node.findProfileSettingByName(setting.getPropertyName());
  }

  private ProfilePropertySetting newSetting(String name) { // NOSONAR
    ProfilePropertySetting setting = new ProfilePropertySetting();
    setting.setPropertyName(name);
    setting.setPropertyType("text");
    setting.setActive(true);
    setting.setEditable(true);
    setting.setVisible(true);
    // Uses the id the next create will assign: with two settings already created the sequence is
    // 2, so the order is 3 and the id will be 3.
    setting.setOrder(sequence.get() + 1);
    return setting;
  }

  /** A defensive copy of an entity, with an empty options list. */
  private ProfilePropertySettingEntity copy(ProfilePropertySettingEntity entity) { // NOSONAR
    // A null entity passes through, so load of a missing id returns null and
    // findProfileSettingByName can map a miss.
    if (entity == null) {
      return null;
    }
    ProfilePropertySettingEntity copy = new ProfilePropertySettingEntity();
    copy.setId(entity.getId());
    copy.setPropertyName(entity.getPropertyName());
    copy.setPropertyType(entity.getPropertyType());
    copy.setActive(entity.isActive());
    copy.setEditable(entity.isEditable());
    copy.setVisible(entity.isVisible());
    copy.setParentId(entity.getParentId());
    copy.setOrder(entity.getOrder());
    copy.setRequired(entity.isRequired());
    copy.setMultiValued(entity.isMultiValued());
    copy.setGroupSynchronized(entity.isGroupSynchronized());
    copy.setDropdownList(entity.isDropdownList());
    copy.setUpdatedDate(entity.getUpdatedDate());
    copy.setListedOnAccountForm(entity.isListedOnAccountForm());
    copy.setListedOnRegistration(entity.isListedOnRegistration());
    // A fresh empty list, so no copy shares an options list with the store.
    copy.setPropertyOptions(new ArrayList<>());
    return copy;
  }

  private static void awaitLatch(CountDownLatch latch) {
    try {
      // The 10-second bound makes a broken interleaving fail with an exception instead of hanging
      // the test.
      if (!latch.await(10, SECONDS)) {
        throw new IllegalStateException("Timed out");
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag before rethrowing, so the thread's interrupted state is not
      // lost.
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  /**
   * An entity detached from its session: its initialized columns are readable
   * but its lazily loaded options can't be read anymore.
   */
  private static class DetachedEntity extends ProfilePropertySettingEntity { // NOSONAR

    private static final long serialVersionUID = 1L;

    /**
     * Copies only id, name, parent, order and updated date; every other column keeps what the
     * entity's no-argument constructor sets.
     */
    DetachedEntity(ProfilePropertySettingEntity entity) {
      setId(entity.getId());
      setPropertyName(entity.getPropertyName());
      setParentId(entity.getParentId());
      setOrder(entity.getOrder());
      setUpdatedDate(entity.getUpdatedDate());
    }

    @Override
    public List<ProfilePropertyOptionEntity> getPropertyOptions() {
      // Fails every read of the options, as a lazy collection does once its session is gone.
      throw new IllegalStateException("Cannot lazily initialize the options: no session");
    }
  }

  /**
   * A replicated cache that serializes and deserializes values on {@code put},
   * so that the cached value is a deep copy of the one put.
   */
  private static class SerializingReplicatedCache extends ConcurrentFIFOExoCache<Serializable, HashCode<Object>> {

    SerializingReplicatedCache(String name) {
      // The name is the cache name passed to computeIfAbsent in newNode.
      super(name, 1000);
    }

    @Override
    public void put(Serializable key, HashCode<Object> value) {
      // Only values stored through put are round-tripped, so changes to the object a node put
      // don't reach what other nodes read, and a value that can't be serialized fails the put.
      super.put(key, externalize(value));
    }

    @SuppressWarnings("unchecked")
    private static HashCode<Object> externalize(HashCode<Object> value) {
      // Writes the value to a byte array and reads back a new object graph; IO and class-loading
      // errors are rethrown as IllegalStateException.
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
          output.writeObject(value);
        }
        try (ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
          return (HashCode<Object>) input.readObject();
        }
      } catch (IOException | ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
