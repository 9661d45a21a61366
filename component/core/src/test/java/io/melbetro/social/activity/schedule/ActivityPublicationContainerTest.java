/*
 * Stores four activities straight through the entity manager, then checks the container's
 * ActivityPublicationPlugin: which ids are due at a time, in what order, how the offset pages
 * them, and what publishing returns.
 */
package io.melbetro.social.activity.schedule;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.List;

import org.welvelix.commons.persistence.impl.EntityManagerService;
import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.jpa.storage.entity.ActivityEntity;
import org.welvelix.social.core.test.AbstractCoreTest;

public class ActivityPublicationContainerTest extends AbstractCoreTest {

  /**
   * The container's plugin lists the stored activities due at a time in the order of their publication time, and
   * publishes one at that time, after which it is no longer due; a published activity keeps its posted time.
   */
  public void testTheDueActivitiesArePublishedAtTheirScheduledTime() {
    EntityManager em = getService(EntityManagerService.class).getEntityManager();
    em.getTransaction().begin();
    // Times are epoch milliseconds, stored out of order so that the sort by publication time is
    // tested; the last one is posted at 200 and has no publication time.
    String later = store(em, "later", null, 1000L);
    String notYet = store(em, "not yet", null, 3000L);
    String earlier = store(em, "earlier", null, 500L);
    String posted = store(em, "posted", 200L, null);
    em.getTransaction().commit();
    ActivityPublicationPlugin plugin = getService(ActivityPublicationPlugin.class);

    // At 1000, earlier (500) and later (1000) are due, so a publication time equal to the given
    // one counts; notYet (3000) is not due, and posted, having no publication time, is not listed.
    assertEquals(List.of(earlier, later), plugin.getDueObjectIds(1000L, 0, 10));
    // Offset 1 skips the first of the two due ids.
    assertEquals(List.of(later), plugin.getDueObjectIds(1000L, 1, 10));

    ExoSocialActivity published = plugin.publish(later);
    assertEquals("later", published.getTitle());
    assertEquals(Long.valueOf(1000L), published.getPostedTime());
    // Once published, later is no longer listed, while notYet becomes due at 3000.
    assertEquals(List.of(earlier, notYet), plugin.getDueObjectIds(3000L, 0, 10));
    // An activity that already has a posted time keeps it when published.
    assertEquals(Long.valueOf(200L), plugin.publish(posted).getPostedTime());
    // An id with no stored activity gives null.
    assertNull(plugin.publish("999999"));
  }

  private static String store(EntityManager em, String title, Long posted, Long publicationTime) {
    ActivityEntity entity = new ActivityEntity();
    entity.setTitle(title);
    entity.setPosted(posted == null ? null : Instant.ofEpochMilli(posted));
    entity.setPublicationDate(publicationTime == null ? null : Instant.ofEpochMilli(publicationTime));
    em.persist(entity);
    return String.valueOf(entity.getId());
  }

}
