/*
 * Checks that a SpaceFilter counts as a keyset query whenever afterId is non-null. It also checks
 * that cloning and copying into the storage XSpaceFilter carry afterId over. Last, it checks that
 * the afterId makes each page of a keyset walk produce its own SpaceFilterKey and ListSpacesKey.
 */
package org.welvelix.social.core.storage.cache.model.key;

import java.util.List;

import org.welvelix.social.core.jpa.search.XSpaceFilter;
import org.welvelix.social.core.space.SpaceFilter;
import org.junit.Assert;
import org.junit.Test;

public class SpaceFilterKeysetTest {

  @Test
  public void testAKeysetIsSetByAnyAfterIdButNull() {
    SpaceFilter filter = new SpaceFilter();
    // A fresh filter has no afterId set, so it is not yet a keyset.
    Assert.assertFalse(filter.isKeyset());
    // even a keyset on the very first space (id 0) is a keyset
    filter.setAfterId(0L);
    Assert.assertTrue(filter.isKeyset());
  }

  @Test
  public void testTheCloneKeepsTheAfterId() {
    SpaceFilter filter = new SpaceFilter();
    filter.setAfterId(7L);
    Assert.assertEquals(Long.valueOf(7L), filter.clone().getAfterId());
  }

  @Test
  public void testTheStorageFilterCopyKeepsTheAfterId() {
    SpaceFilter filter = new SpaceFilter();
    filter.setTemplateIds(List.of(3L));
    filter.setAfterId(7L);

    // The chained call relies on setSpaceFilter returning the XSpaceFilter itself; both afterId
    // and the keyset state must come across from the source filter.
    XSpaceFilter f = new XSpaceFilter().setSpaceFilter(filter);

    Assert.assertEquals(Long.valueOf(7L), f.getAfterId());
    Assert.assertTrue(f.isKeyset());
  }

  @Test
  public void testTwoPagesOfAWalkGetDistinctCacheKeys() {
    SpaceFilter first = new SpaceFilter();
    first.setTemplateIds(List.of(3L));
    first.setAfterId(0L);

    // Both variants are cloned from first, so they differ from it only by afterId: 7 and null
    // against 0.
    SpaceFilter second = first.clone();
    second.setAfterId(7L);

    SpaceFilter unbounded = first.clone();
    unbounded.setAfterId(null);

    SpaceFilterKey firstKey = new SpaceFilterKey(null, first, null);

    Assert.assertNotEquals(firstKey, new SpaceFilterKey(null, second, null));
    Assert.assertNotEquals(firstKey, new SpaceFilterKey(null, unbounded, null));
    // The difference must survive wrapping in ListSpacesKey, even with the same offset 0 and limit
    // 10.
    Assert.assertNotEquals(new ListSpacesKey(firstKey, 0, 10),
                           new ListSpacesKey(new SpaceFilterKey(null, second, null), 0, 10));

    // An unchanged clone gives an equal key, so the inequalities above come from afterId alone and
    // not from cloning.
    Assert.assertEquals(firstKey, new SpaceFilterKey(null, first.clone(), null));
  }

}
