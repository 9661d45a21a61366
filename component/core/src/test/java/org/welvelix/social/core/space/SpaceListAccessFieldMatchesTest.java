/*
 * Checks that SpaceListAccess asks the SearchMatchService for "space" matches only in a VISIBLE
 * listing with the field-matches flag on, a term left after processing, and a current session
 * whose user is the viewer. It also checks that the matched ids reach the SpaceSearchFilter given
 * to the connector's search and count. Each test installs a mocked container that hands out a
 * mocked SearchMatchService and sets a session for the viewer. It then builds a list access over a
 * mocked connector and storage, calls load() and getSize(), and inspects the captured requests and
 * filters. tearDown restores the container and session that were current before.
 */
package org.welvelix.social.core.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.social.search.SpaceSearchConnector;
import io.melbetro.social.search.model.SearchFieldMatch;
import io.melbetro.social.search.model.SearchFieldMatches;
import io.melbetro.social.search.model.SearchMatchRequest;
import io.melbetro.social.search.model.SearchMatches;
import io.melbetro.social.search.model.SpaceSearchFilter;
import io.melbetro.social.search.service.SearchMatchService;

import java.util.List;
import java.util.Map;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.core.jpa.storage.SpaceStorage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

/**
 * The wiring of {@link SpaceListAccess}: the matches are asked of
 * {@code space} exactly for a fieldMatches listing of
 * the visible spaces read in one session, contributed before the list
 * is sized and then handed to the index filter.
 */
public class SpaceListAccessFieldMatchesTest {

  /**
   * Passed to every list access and set as the session identity in setUp;
   * aSessionOfAnotherUserAsksNothing shows that no matches are asked once the two differ.
   */
  private static final String     VIEWER          = "viewer";

  /**
   * Saved before the mock container replaces it, so tearDown can put it back and later tests keep
   * their own global state.
   */
  private ExoContainer            previousContainer;

  private ConversationState       previousState;

  private SearchMatchService      searchMatchService;

  private SpaceSearchConnector    connector;

  private SpaceStorage            spaceStorage;

  /**
   * The one match the mocked service returns for id "12"; the first test uses assertSame to check
   * that getFieldMatches() hands back this very instance.
   */
  private final SearchFieldMatches line           = new SearchFieldMatches("fa-list",
                                                                           "Form",
                                                                           List.of(new SearchFieldMatch("Code",
                                                                                                        "<mark>acme</mark>")),
                                                                           0,
                                                                           null);

  @Before
  public void setUp() {
    previousContainer = ExoContainerContext.getCurrentContainerIfPresent();
    previousState = ConversationState.getCurrent();

    ExoContainer container = mock(ExoContainer.class);
    searchMatchService = mock(SearchMatchService.class);
    // Only this lookup is stubbed; any other component asked of the mock container comes back as
    // Mockito's default null.
    when(container.getComponentInstanceOfType(SearchMatchService.class)).thenReturn(searchMatchService);
    ExoContainerContext.setCurrentContainer(container);
    ConversationState.setCurrent(new ConversationState(new Identity(VIEWER)));

    // Any "space" collect yields the single id "12" with its match, so the id can be traced into
    // the connector filter and getFieldMatches().
    when(searchMatchService.collect(eq("space"), any(), any())).thenReturn(new SearchMatches(List.of("12"),
                                                                                             Map.of("12", line)));

    connector = mock(SpaceSearchConnector.class);
    when(connector.isEnabled()).thenReturn(true);
    // search() returns an empty page rather than the mock's default null
    when(connector.search(any(), anyLong(), anyLong())).thenReturn(List.of());

    // Left unstubbed, so its calls return Mockito defaults.
    spaceStorage = mock(SpaceStorage.class);
  }

  @After
  public void tearDown() {
    // Restored in reverse order of setUp, so a failing test cannot leave the viewer's session for
    // the next one.
    ConversationState.setCurrent(previousState);
    ExoContainerContext.setCurrentContainer(previousContainer);
  }

  @Test
  public void loadAndSizeShareOneCollectAndTheIdsReachTheIndexFilter() {
    SpaceListAccess listAccess = listAccess(filter("acme", true), SpaceListAccessType.VISIBLE);

    // Offset 20 and limit 10 mean the request must cover 20 + 10 = 30 results; the getSize() that
    // follows must reuse that collect, which is why times(1) is checked below.
    listAccess.load(20, 10);
    listAccess.getSize();

    // One request, shared by load() and getSize(), sized to offset + limit
    ArgumentCaptor<SearchMatchRequest> request = ArgumentCaptor.forClass(SearchMatchRequest.class);
    // The third argument must be exactly an empty list.
    verify(searchMatchService, times(1)).collect(eq("space"), request.capture(), eq(List.of()));
    assertEquals("acme", request.getValue().term());
    assertEquals(30, request.getValue().limit());
    assertEquals(VIEWER, request.getValue().viewer().getUserId());
    // No space ids are sent, so the request is not narrowed to particular spaces.
    assertTrue(request.getValue().spaceIds().isEmpty());

    // The ids backed by matches reach the index filter as its contributed ids
    ArgumentCaptor<SpaceSearchFilter> searchFilter = ArgumentCaptor.forClass(SpaceSearchFilter.class);
    verify(connector).search(searchFilter.capture(), eq(20L), eq(10L));
    assertEquals(List.of("12"), searchFilter.getValue().getContributedIds());

    // count() gets the same contributed ids
    verify(connector).count(searchFilter.capture());
    assertEquals(List.of("12"), searchFilter.getValue().getContributedIds());

    // The matches are readable by the caller
    assertSame(line, listAccess.getFieldMatches().get("12"));
  }

  @Test
  public void theSizeReadFirstCollectsForTheDefaultPage() {
    SpaceListAccess listAccess = listAccess(filter("acme", true), SpaceListAccessType.VISIBLE);

    // Only getSize() is called, so no offset or limit has been given; the request must still be
    // sized to 10.
    listAccess.getSize();

    ArgumentCaptor<SearchMatchRequest> request = ArgumentCaptor.forClass(SearchMatchRequest.class);
    verify(searchMatchService).collect(any(), request.capture(), any());
    // No load() yet: the demanded page being unknown, a default one is read
    assertEquals(10, request.getValue().limit());
  }

  @Test
  public void aLargeOffsetNeverSizesTheContributorsSearch() {
    SpaceListAccess listAccess = listAccess(filter("acme", true), SpaceListAccessType.VISIBLE);

    // A huge offset only sizes the search up to its maximum
    listAccess.load(2_000_000_000, 10);

    ArgumentCaptor<SearchMatchRequest> request = ArgumentCaptor.forClass(SearchMatchRequest.class);
    verify(searchMatchService).collect(any(), request.capture(), any());
    assertEquals(1000, request.getValue().limit());
  }

  @Test
  public void aConditionTheProcessingEmptiesAsksNothing() {
    // "~acme" leaves no term once the condition is processed
    SpaceListAccess listAccess = listAccess(filter("~acme", true), SpaceListAccessType.VISIBLE);

    listAccess.load(0, 10);
    listAccess.getSize();

    // Neither load() nor getSize() asks with an empty term
    verify(searchMatchService, never()).collect(any(), any(), any());
    // With nothing collected, getFieldMatches() must return an empty map, since isEmpty() is
    // called on it directly.
    assertTrue(listAccess.getFieldMatches().isEmpty());
  }

  @Test
  public void aConditionTheProcessingEmptiesAsksNothingOnTheIndexPath() {
    SpaceFilter filter = filter("~acme", true);
    // A tag keeps a criterion besides the emptied name, which is why the connector is expected to
    // run a search here.
    filter.setTagNames(List.of("tagged"));
    SpaceListAccess listAccess = listAccess(filter, SpaceListAccessType.VISIBLE);

    listAccess.load(0, 10);
    listAccess.getSize();

    // The index is still queried since a tag is set, but no matches are collected
    verify(connector).search(any(), eq(0L), eq(10L));
    verify(searchMatchService, never()).collect(any(), any(), any());
    assertTrue(listAccess.getFieldMatches().isEmpty());
  }

  @Test
  public void withoutTheFlagNothingIsAsked() {
    SpaceListAccess listAccess = listAccess(filter("acme", false), SpaceListAccessType.VISIBLE);

    listAccess.load(0, 10);

    verify(searchMatchService, never()).collect(any(), any(), any());
    ArgumentCaptor<SpaceSearchFilter> searchFilter = ArgumentCaptor.forClass(SpaceSearchFilter.class);
    verify(connector).search(searchFilter.capture(), anyLong(), anyLong());
    // Without the flag, the filter still carries contributed ids, as an empty list rather than
    // null.
    assertTrue(searchFilter.getValue().getContributedIds().isEmpty());
  }

  @Test
  public void onlyTheVisibleListingAsks() {
    // Each of the three non-visible types runs one load; none of them may trigger a collect.
    for (SpaceListAccessType type : List.of(SpaceListAccessType.ACCESSIBLE_FILTER,
                                            SpaceListAccessType.MEMBER_FILTER,
                                            SpaceListAccessType.ALL_FILTER)) {
      listAccess(filter("acme", true), type).load(0, 10);
    }
    verify(searchMatchService, never()).collect(any(), any(), any());
  }

  @Test
  public void aSessionOfAnotherUserAsksNothing() {
    // A session for a different user than VIEWER must block the collect, as must the null session
    // set below.
    ConversationState.setCurrent(new ConversationState(new Identity("someoneElse")));
    listAccess(filter("acme", true), SpaceListAccessType.VISIBLE).load(0, 10);

    ConversationState.setCurrent(null);
    listAccess(filter("acme", true), SpaceListAccessType.VISIBLE).load(0, 10);

    verify(searchMatchService, never()).collect(any(), any(), any());
  }

  private SpaceListAccess listAccess(SpaceFilter filter, SpaceListAccessType type) {
    // The viewer argument is always VIEWER, so the session alone decides whether the two match.
    return new SpaceListAccess(spaceStorage, connector, VIEWER, filter, type);
  }

  /**
   * Sets only the name condition and the field-matches flag; every other filter field keeps its
   * SpaceFilter default.
   */
  private static SpaceFilter filter(String condition, boolean fieldMatches) {
    SpaceFilter filter = new SpaceFilter();
    filter.setSpaceNameSearchCondition(condition);
    filter.setFieldMatches(fieldMatches);
    return filter;
  }

}
