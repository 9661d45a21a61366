/*
 * Tests cache selectors in three ways. A Java serialization roundtrip must keep each selector's
 * equality and hash code, and different criteria must give unequal selectors.
 * LastAccessedSpacesCacheSelector picks out ListSpacesKey entries: a LATEST_ACCESSED list of its
 * own user, or any list of that user whose filter sorts by LASTVISITED. The spaces helper builds
 * those keys, and overTheWire performs the roundtrip.
 */
package org.welvelix.social.core.storage.cache.selector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.welvelix.social.core.search.Sorting;
import org.welvelix.social.core.space.SpaceFilter;
import org.welvelix.social.core.storage.cache.model.key.ListSpacesKey;
import org.welvelix.social.core.storage.cache.model.key.SpaceFilterKey;
import org.welvelix.social.core.storage.cache.model.key.SpaceType;
import org.junit.Assert;
import org.junit.Test;

public class CacheSelectorTest {

  /**
   * Each selector must keep its meaning, equality and hash code after a serialization roundtrip.
   */
  @Test
  public void testSelectionsAreReceivedAsMade() throws Exception {
    // The array-backed selectors matter here: a deserialized array is a new instance, so equality
    // against the received copy only holds if it compares array contents.
    List<CacheSelector<?, ?>> selectors = List.of(new ActivityAttachmentCacheSelector("1"),
                                                  new ActivityMetadataCacheSelector("type", "1"),
                                                  new ActivityOwnerCacheSelector("1"),
                                                  new ActivityStreamOwnerCacheSelector("1"),
                                                  new IdentityCacheSelector("organization"),
                                                  new LastAccessedSpacesCacheSelector("john"),
                                                  new RelationshipCacheSelector(new String[] { "1", "2" }),
                                                  new SuggestionCacheSelector(new String[] { "1", "2" }));

    for (CacheSelector<?, ?> selector : selectors) {
      Object received = overTheWire(selector);

      // The selector's toString is the failure message, so a failing assertion names the selector
      // that broke; equal objects must also hash alike.
      Assert.assertEquals(selector.toString(), selector, received);
      Assert.assertEquals(selector.toString(), selector.hashCode(), received.hashCode());
    }
  }

  @Test
  public void testOtherCriteriaAreAnotherSelection() {
    Assert.assertNotEquals(new RelationshipCacheSelector(new String[] { "1", "2" }),
                           new RelationshipCacheSelector(new String[] { "1", "3" }));
    // The same elements in another order must stay unequal, so the test requires an ordered
    // comparison of the criteria.
    Assert.assertNotEquals(new SuggestionCacheSelector(new String[] { "1", "2" }),
                           new SuggestionCacheSelector(new String[] { "2", "1" }));
    Assert.assertNotEquals(new ActivityMetadataCacheSelector("type", "1"), new ActivityMetadataCacheSelector("type", "2"));
    // The same id given to two different selector classes must not be treated as one selection.
    Assert.assertNotEquals(new ActivityOwnerCacheSelector("1"), new ActivityStreamOwnerCacheSelector("1"));
    Assert.assertNotEquals(new LastAccessedSpacesCacheSelector("john"), new LastAccessedSpacesCacheSelector("mary"));
  }

  @Test
  public void testLastAccessedSelectionSelectsTheListsOfItsUserOnly() {
    LastAccessedSpacesCacheSelector selector = new LastAccessedSpacesCacheSelector("john");

    // The key has a null filter, so the LATEST_ACCESSED type alone is enough for selection without
    // any sorting; the value argument is passed as null.
    SpaceFilterKey john = new SpaceFilterKey("john", null, SpaceType.LATEST_ACCESSED);
    Assert.assertTrue(selector.select(new ListSpacesKey(john, 0, 10), null));

    SpaceFilterKey mary = new SpaceFilterKey("mary", null, SpaceType.LATEST_ACCESSED);
    Assert.assertFalse(selector.select(new ListSpacesKey(mary, 0, 10), null));

    // A MEMBER list with no filter, and so no sort, is not selected even for the matching user.
    SpaceFilterKey member = new SpaceFilterKey("john", null, SpaceType.MEMBER);
    Assert.assertFalse(selector.select(new ListSpacesKey(member, 0, 10), null));
  }

  @Test
  public void testLastAccessedSelectionSelectsTheMemberListsSortedByLastVisit() {
    LastAccessedSpacesCacheSelector selector = new LastAccessedSpacesCacheSelector("john");

    // Unlike a member list with no filter, a LASTVISITED sort makes the user's member list
    // selectable, while a TITLE sort does not.
    Assert.assertTrue(selector.select(spaces("john", SpaceType.MEMBER, Sorting.SortBy.LASTVISITED), null));

    Assert.assertFalse(selector.select(spaces("john", SpaceType.MEMBER, Sorting.SortBy.TITLE), null));
    Assert.assertFalse(selector.select(spaces("mary", SpaceType.MEMBER, Sorting.SortBy.LASTVISITED), null));
  }

  @Test
  public void testLastAccessedSelectionSelectsEveryListSortedByLastVisit() {
    LastAccessedSpacesCacheSelector selector = new LastAccessedSpacesCacheSelector("john");

    Assert.assertTrue(selector.select(spaces("john", SpaceType.MANAGER, Sorting.SortBy.LASTVISITED), null));
    Assert.assertTrue(selector.select(spaces("john", SpaceType.ACCESSIBLE, Sorting.SortBy.LASTVISITED), null));
    // A null space type is still selected once the list is sorted by last visit.
    Assert.assertTrue(selector.select(spaces("john", null, Sorting.SortBy.LASTVISITED), null));

    Assert.assertFalse(selector.select(spaces("john", SpaceType.ACCESSIBLE, Sorting.SortBy.TITLE), null));
    // The sort alone is not enough; the user id must match too.
    Assert.assertFalse(selector.select(spaces("mary", null, Sorting.SortBy.LASTVISITED), null));
  }

  /**
   * Builds the key for offset 0 and limit 10 with a DESC sort, so only the user, space type and
   * sort field vary between calls.
   */
  private static ListSpacesKey spaces(String userId, SpaceType type, Sorting.SortBy sortBy) {
    SpaceFilter filter = new SpaceFilter();
    filter.setSorting(new Sorting(sortBy, Sorting.OrderBy.DESC));

    return new ListSpacesKey(new SpaceFilterKey(userId, filter, type), 0, 10);
  }

  /**
   * Serializes into memory and reads a separate copy back, so the caller compares against a
   * deserialized instance rather than the same reference.
   */
  private static Object overTheWire(Object model) throws IOException, ClassNotFoundException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
      oos.writeObject(model);
    }
    // The ObjectOutputStream is already closed here, which flushes its buffered bytes before
    // toByteArray reads them.
    try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray()))) {
      return ois.readObject();
    }
  }
}
