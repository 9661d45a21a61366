/*
 * Tests for SearchMatchService.collect, which gathers matching ids for one content type from
 * contributors registered in a mocked container, then from a caller-supplied legacy list. Each
 * test registers mock SearchMatchPlugin instances through container adapters named after empty
 * owner classes, calls collect, and checks the merged ids and match lines. The expected behaviour
 * is that container contributors run in owner class name order before the legacy ones, and each id
 * is kept once. Ids outside the identifier grammar are dropped, the merged list is capped, and
 * failing, null or off-type contributors are skipped.
 */
package io.melbetro.social.search.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.social.search.model.SearchFieldMatch;
import io.melbetro.social.search.model.SearchFieldMatches;
import io.melbetro.social.search.model.SearchMatchRequest;
import io.melbetro.social.search.model.SearchMatches;
import io.melbetro.social.search.plugin.SearchMatchPlugin;
import io.melbetro.spring.kernel.model.SpringBeanComponentAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.spi.ComponentAdapter;
import org.welvelix.services.security.Identity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SearchMatchServiceTest {

  /**
   * The content type every test collects for; SPACE is only given to a contributor that must never
   * be asked.
   */
  private static final String             NOTES   = "notes";

  private static final String             SPACE   = "space";

  /**
   * Shared by every test; the last test checks that collect hands this exact instance to the
   * contributor.
   */
  private static final SearchMatchRequest REQUEST = new SearchMatchRequest(new Identity("viewer"),
                                                                           "acme",
                                                                           List.of(),
                                                                           10,
                                                                           Locale.ENGLISH);

  /**
   * Saved so tearDown can put back whatever container was current before the mock replaced it.
   */
  private ExoContainer                    previousContainer;

  private ExoContainer                    container;

  /**
   * Mutable list returned by the mock container, so adapters added by a test after the service is
   * built still reach collect.
   */
  private List<ComponentAdapter<SearchMatchPlugin>> adapters;

  private SearchMatchService                        service;

  @Before
  public void setUp() {
    // Read before setCurrentContainer overwrites it; reversing these steps would lose the original
    // container.
    this.previousContainer = ExoContainerContext.getCurrentContainerIfPresent();
    this.container = mock(ExoContainer.class);
    this.adapters = new ArrayList<>();
    when(container.getComponentAdaptersOfType(SearchMatchPlugin.class)).thenReturn(adapters);
    ExoContainerContext.setCurrentContainer(container);
    // Built after the mock container is current, with no contributor registered yet; each test
    // fills adapters afterwards.
    this.service = new SearchMatchService();
  }

  @After
  public void tearDown() {
    // Without this restore, later tests in the same JVM would see the mock container as current.
    ExoContainerContext.setCurrentContainer(previousContainer);
  }

  @Test
  public void contributorsAreCalledInClassNameOrderWhateverTheRegistrationOrder() {
    // Registered as F, A, M; collect must still call A, then F, then M.
    register(F.class, plugin(NOTES, answer("3"), "3"));
    register(A.class, plugin(NOTES, answer("1", "2"), "1"));
    register(M.class, plugin(NOTES, answer("2", "4"), "2"));

    SearchMatches result = service.collect(NOTES, REQUEST, List.of());

    // A then F then M, every time: A and M both offer "2", the first kept.
    assertEquals(List.of("1", "2", "3", "4"), result.ids());
  }

  @Test
  public void onlyTheContributorsOfTheContentTypeAreCalled() {
    // This mock is kept in a variable so that verify can check it was never called.
    SearchMatchPlugin space = plugin(SPACE, answer("9"), null);
    register(A.class, space);
    register(B.class, plugin(NOTES, answer("1"), null));

    SearchMatches result = service.collect(NOTES, REQUEST, List.of());

    assertEquals(List.of("1"), result.ids());
    // A contributor for another content family is never asked.
    verify(space, never()).search(any());
  }

  @Test
  public void legacyContributorsComeAfterTheNewOnesInTheGivenOrder() {
    // Z sorts after any other owner name, yet its ids still come before every legacy contributor.
    register(Z.class, plugin(NOTES, answer("1"), null));

    // The legacy extension point may carry more than one contributor.
    SearchMatchPlugin legacyFirst = plugin(NOTES, answer("3", "1"), null);
    SearchMatchPlugin legacySecond = plugin(NOTES, answer("2"), null);

    SearchMatches result = service.collect(NOTES, REQUEST, List.of(legacyFirst, legacySecond));

    // Z gives "1"; legacyFirst gives "3" and a duplicate "1", which is dropped; legacySecond gives
    // "2".
    assertEquals(List.of("1", "3", "2"), result.ids());
  }

  @Test
  public void eachIdIsKeptOnceWithItsFirstLine() {
    SearchFieldMatches line1 = line("first");
    SearchFieldMatches line2 = line("second");
    // A answers "1" with line1; B answers "1" and "2", both with line2.
    register(A.class, plugin(NOTES, new SearchMatches(List.of("1"), Map.of("1", line1)), null));
    register(B.class, plugin(NOTES,
                             new SearchMatches(List.of("1", "2"), Map.of("1", line2, "2", line2)),
                             null));

    SearchMatches result = service.collect(NOTES, REQUEST, List.of());

    assertEquals(List.of("1", "2"), result.ids());
    // "1" keeps its FIRST contributor line, not the later one.
    assertSame(line1, result.matches().get("1"));
    assertSame(line2, result.matches().get("2"));
  }

  @Test
  public void aLaterLineNeverReplacesTheFirstContributorsAbsentLine() {
    // A claims "1" without offering its line; B offers the same id with a
    // line. First ranking wins, so the id keeps NO line: a later
    // contributor never replaces what an earlier one left absent.
    register(A.class, plugin(NOTES, answer("1"), null));
    // A claims "1" with no line before B offers one for the same id.
    register(B.class, plugin(NOTES, new SearchMatches(List.of("1"), Map.of("1", line("later"))), null));

    SearchMatches result = service.collect(NOTES, REQUEST, List.of());

    assertEquals(List.of("1"), result.ids());
    assertTrue(result.matches().isEmpty());
  }

  @Test
  public void aContributorThatCannotBeInstantiatedIsSkipped() {
    // The supplier throws when the adapter is asked for its instance, so this contributor fails
    // before it can be called.
    SpringBeanComponentAdapter broken = new SpringBeanComponentAdapter("test", A.class.getName(),
                                                                       A.class,
                                                                       () -> {
                                                                         throw new IllegalStateException("context down");
                                                                       });
    ((List) adapters).add(broken);
    register(B.class, plugin(NOTES, answer("2"), null));

    SearchMatches result = service.collect(NOTES, REQUEST, List.of(plugin(NOTES, answer("3"), null)));

    // A's failure never hides B and the legacy contributor.
    assertEquals(List.of("2", "3"), result.ids());
  }

  @Test
  public void theMergedIdsAreCappedAcrossContributors() {
    // 999 ids, "0" to "998", all within the grammar and all distinct.
    List<String> many = IntStream.range(0, 999).mapToObj(String::valueOf).toList();
    register(A.class, plugin(NOTES, new SearchMatches(many, Map.of()), null));
    SearchMatchPlugin overTheCap = plugin(NOTES, answer("a", "b", "c"), null);
    register(B.class, overTheCap);

    SearchMatches result = service.collect(NOTES, REQUEST, List.of());

    // Only the first id of B fits under the cap, the others are beyond it.
    assertEquals(1000, result.ids().size());
    // 999 ids from A plus "a" from B makes 1000, so "a" is the last id that fits and "b" and "c"
    // fall beyond the cap.
    assertEquals("a", result.ids().get(999));
    assertTrue(!result.ids().contains("b"));
  }

  @Test
  public void aFailingContributorIsSkipped() {
    // Three failure modes: search throws, getContentType throws, and a legacy contributor whose
    // search throws.
    SearchMatchPlugin failing = mock(SearchMatchPlugin.class);
    when(failing.getContentType()).thenReturn(NOTES);
    when(failing.search(any())).thenThrow(new IllegalStateException("backend down"));
    SearchMatchPlugin noType = mock(SearchMatchPlugin.class);
    when(noType.getContentType()).thenThrow(new IllegalStateException("broken"));
    register(A.class, failing);
    register(B.class, noType);
    register(C.class, plugin(NOTES, answer("1"), null));
    // getContentType is left unstubbed here, so this mock returns null for it.
    SearchMatchPlugin failingLegacy = mock(SearchMatchPlugin.class);
    when(failingLegacy.search(any())).thenThrow(new IllegalStateException("legacy down"));

    SearchMatches result = service.collect(NOTES, REQUEST, List.of(failingLegacy));

    assertEquals(List.of("1"), result.ids());
    // Once getContentType fails, search is never tried.
    verify(noType, never()).search(any());
  }

  @Test
  public void aContributorThatAnswersNullIsSkipped() {
    // One contributor returns null, the other returns a SearchMatches whose ids and matches are
    // both null.
    register(A.class, plugin(NOTES, null, null));
    register(B.class, plugin(NOTES, new SearchMatches(null, null), null));
    register(C.class, plugin(NOTES, answer("1"), null));

    assertEquals(List.of("1"), service.collect(NOTES, REQUEST, List.of()).ids());
  }

  @Test
  public void anIdOutsideTheGrammarNeverReachesTheHost() {
    // A misbehaving contributor answers a query-injection attempt: only
    // ids within the identifier grammar are kept.
    String injection = "1\"}],\"should\":[{\"match_all\":{}}]";
    // Of A's six ids, the 64-character one and "abc-12" are kept; the quote-bearing, spaced,
    // 65-character and empty ids are dropped.
    String blank = "1 2";
    String tooLong = "a".repeat(65);
    String longest = "b".repeat(64);
    SearchFieldMatches line = line("forged");
    register(A.class, plugin(NOTES,
                             new SearchMatches(List.of(injection, blank, tooLong, "", longest, "abc-12"),
                                               Map.of(injection, line, blank, line, tooLong, line)),
                             null));
    // The legacy answer goes through the same filter: "x\"y" is dropped and "ok" is kept.
    SearchMatchPlugin legacy = plugin(NOTES, answer("x\"y", "ok"), null);

    SearchMatches result = service.collect(NOTES, REQUEST, List.of(legacy));

    assertEquals(List.of(longest, "abc-12", "ok"), result.ids());
    // Every line A offered was keyed by a dropped id, so no line survives.
    assertTrue(result.matches().isEmpty());
  }

  @Test
  public void aBlankContentTypeOrNoRequestGivesEmpty() {
    SearchMatchPlugin plugin = plugin(NOTES, answer("1"), null);
    register(A.class, plugin);

    // A content type of only whitespace counts as blank and ends collect before any contributor
    // runs.
    assertSame(SearchMatches.EMPTY, service.collect(" ", REQUEST, List.of(plugin)));
    assertSame(SearchMatches.EMPTY, service.collect(NOTES, null, List.of(plugin)));
    verify(plugin, never()).search(any());
  }

  @Test
  public void noContributorAndNoLegacyGivesEmpty() {
    assertSame(SearchMatches.EMPTY, service.collect(NOTES, REQUEST, List.of()));
    // A null legacy list is treated like an empty one.
    assertSame(SearchMatches.EMPTY, service.collect(NOTES, REQUEST, null));
  }

  @Test
  public void withNoContributorRegisteredOnlyTheLegacyContributorsAnswer() {
    SearchMatchPlugin legacy = plugin(NOTES, answer("7"), null);

    SearchMatches result = service.collect(NOTES, REQUEST, List.of(legacy));

    assertEquals(List.of("7"), result.ids());
  }

  @Test
  public void theRequestReachesTheContributorAsGiven() {
    SearchMatchPlugin plugin = plugin(NOTES, answer("1"), null);
    register(A.class, plugin);

    service.collect(NOTES, REQUEST, List.of());

    // Checks that the same REQUEST instance is passed on.
    verify(plugin).search(REQUEST);
  }

  /** Registers one contributor instantiated from its own bean class. */
  private void register(Class<?> owner, SearchMatchPlugin plugin) {
    ((List) adapters).add(new SpringBeanComponentAdapter("test", owner.getName(),
                                                         (Class) owner,
                                                         () -> plugin));
  }

  /** Owner classes, named so that A orders before B before C. */
  private static final class A {
  }

  private static final class B {
  }

  private static final class C {
  }

  /** Further owner classes, used to check the name order. */
  private static final class F {
  }

  private static final class M {
  }

  private static final class Z {
  }

  /**
   * Builds a mock contributor for one content type that answers the given result for any request.
   * When lineId is given, the answer keeps its ids and gets a single line keyed by lineId in place
   * of its matches.
   */
  private static SearchMatchPlugin plugin(String contentType,
                                          SearchMatches answer,
                                          String lineId) {
    SearchMatchPlugin plugin = mock(SearchMatchPlugin.class);
    when(plugin.getContentType()).thenReturn(contentType);
    SearchMatches withLine = answer;
    // A null answer is passed through unchanged, which lets aContributorThatAnswersNullIsSkipped
    // stub search to return null.
    if (answer != null && lineId != null) {
      withLine = new SearchMatches(answer.ids(), Map.of(lineId, line(lineId)));
    }
    when(plugin.search(any())).thenReturn(withLine);
    return plugin;
  }

  /**
   * Ids in the given order, with no match lines.
   */
  private static SearchMatches answer(String... ids) {
    return new SearchMatches(List.of(ids), Map.of());
  }

  /**
   * Only the value differs between lines; the other constructor arguments are fixed, so tests tell
   * lines apart by identity with assertSame.
   */
  private static SearchFieldMatches line(String value) {
    return new SearchFieldMatches("fa-list", "Form", List.<SearchFieldMatch> of(new SearchFieldMatch("Field", value)), 0, null);
  }

}
