/*
 * Saves space rows directly through SpaceDAO, then lists them through a SpaceListAccess built on
 * the container's SpaceStorage and SpaceSearchConnector. The helper list loads the first page and
 * checks it against getSize. The rows created are deleted in tearDown.
 */
package org.welvelix.social.core.space;

import io.melbetro.social.search.SpaceSearchConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.welvelix.social.core.jpa.storage.dao.SpaceDAO;
import org.welvelix.social.core.jpa.storage.entity.SpaceEntity;
import org.welvelix.social.core.search.Sorting;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.test.AbstractCoreTest;

/**
 * A listing without a searched term reads the stored spaces: the viewer's condition of each listing type, the
 * administrators of templates, the keyset walk and the order by title.
 */
public class SpaceListAccessStorageTest extends AbstractCoreTest {

  /**
   * Records each created entity so that tearDown can delete it.
   */
  private final List<SpaceEntity> created = new ArrayList<>();

  @Override
  protected void tearDown() throws Exception {
    // The rows are deleted before super.tearDown ends the test's request.
    created.forEach(getService(SpaceDAO.class)::delete);
    super.tearDown();
  }

  public void testEachListingHoldsTheStoredSpacesOfItsViewer() {
    // Three spaces: a private one with template 0 where john is a member, a hidden one with
    // template 7 where john is a member, and a hidden one with template 0 where mary is a member.
    String open = create("Zeta Open", "private", 0, "john");
    String hidden = create("Alpha Hidden", "hidden", 7, "john");
    String otherHidden = create("Beta Hidden", "hidden", 0, "mary");

    // paul belongs to no space, so he gets only the private one and neither hidden one.
    assertEquals(List.of(open), list("paul", SpaceListAccessType.VISIBLE, null));
    // mary gets the private space and the hidden space she belongs to, but not john's hidden one;
    // the expected lists follow the order in which the spaces were created.
    assertEquals(List.of(open, otherHidden), list("mary", SpaceListAccessType.ALL_FILTER, null));
    assertEquals(List.of(open, hidden), list("john", SpaceListAccessType.MEMBER_FILTER, null));
    // the administrators of a template may open its hidden spaces, not the private ones; those of all templates (0)
    // every hidden space
    assertEquals(List.of(hidden), list("tadmin", SpaceListAccessType.ACCESSIBLE_FILTER, List.of(7L)));
    assertEquals(List.of(hidden, otherHidden), list("super", SpaceListAccessType.ACCESSIBLE_FILTER, List.of(0L)));
    // Belonging to no space, tadmin gets nothing in the member listing, whatever templates he
    // administers.
    assertEquals(List.of(), list("tadmin", SpaceListAccessType.MEMBER_FILTER, List.of(7L)));

    SpaceFilter filter = new SpaceFilter();
    filter.setTemplateIds(List.of(0L));
    filter.setSorting(new Sorting(Sorting.SortBy.TITLE, Sorting.OrderBy.ASC));
    // Sorted by title ascending: Alpha Hidden, Beta Hidden, Zeta Open.
    assertEquals(List.of(hidden, otherHidden, open), list("super", filter, SpaceListAccessType.VISIBLE));
    // a keyset walk goes on in the order of ids, whatever the sorting
    filter.setAfterId(Long.valueOf(hidden));
    // The open space was created first, so its id is below hidden's and it drops out, although by
    // title it comes last; only otherHidden remains.
    assertEquals(List.of(otherHidden), list("super", filter, SpaceListAccessType.VISIBLE));
  }

  private String create(String displayName, String visibility, long templateId, String member) {
    SpaceEntity space = new SpaceEntity();
    // "Zeta Open" becomes the pretty name "zeta_open".
    space.setPrettyName(displayName.toLowerCase().replace(' ', '_'));
    space.setDisplayName(displayName);
    space.setVisibility(visibility);
    space.setRegistration("validation");
    space.setTemplateId(templateId);
    space.setMembers(Set.of(member));
    created.add(getService(SpaceDAO.class).create(space));
    // The id is read from the entity passed to create, not from the value create returns.
    return String.valueOf(space.getId());
  }

  private List<String> list(String viewer, SpaceListAccessType type, List<Long> templateIds) {
    SpaceFilter filter = new SpaceFilter();
    filter.setTemplateIds(templateIds);
    return list(viewer, filter, type);
  }

  private List<String> list(String viewer, SpaceFilter filter, SpaceListAccessType type) {
    SpaceListAccess listAccess = new SpaceListAccess(getService(SpaceStorage.class),
                                                     getService(SpaceSearchConnector.class),
                                                     viewer,
                                                     filter,
                                                     type);
    // Asks for a first page of up to ten spaces.
    List<String> ids = Arrays.stream(listAccess.load(0, 10)).map(Space::getId).toList();
    // With only three spaces created here, that page holds the whole listing, so getSize must
    // equal the number loaded.
    assertEquals(ids.size(), listAccess.getSize());
    return ids;
  }

}
