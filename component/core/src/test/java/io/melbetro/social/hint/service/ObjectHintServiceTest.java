/*
 * Tests drive ObjectHintService through a mocked container. setUp makes a mock ExoContainer
 * current and has it hand back the mutable adapters list. Because that list stays live, register
 * can add contributors after the service is built. plugin creates mocks that answer a fixed object
 * type and fixed lines, and register wraps each one in an adapter named after a spare nested
 * class. linesAreCappedAndCut clears and refills the list between two calls and expects different
 * results, so the tests rely on the list being read on each getHints call.
 */
package io.melbetro.social.hint.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.social.hint.plugin.ObjectHintPlugin;
import io.melbetro.spring.kernel.model.SpringBeanComponentAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.spi.ComponentAdapter;
import org.welvelix.services.security.Identity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests of {@link ObjectHintService} : the contributions collected from the
 * container are filtered by object type, kept in class name order, isolated
 * from the failures of their peers, and their lines cleaned and capped.
 */
public class ObjectHintServiceTest {

  private static final String  DOCUMENT   = "document";

  private static final String  NOTE       = "notes";

  private static final Identity VIEWER    = new Identity("viewer");

  private ExoContainer         previousContainer;

  private List<ComponentAdapter<ObjectHintPlugin>> adapters;

  private ObjectHintService    service;

  @Before
  public void setUp() {
    // Saved here so tearDown can restore it; without that, the mock would stay current for later
    // tests.
    previousContainer = ExoContainerContext.getCurrentContainerIfPresent();
    ExoContainer container = mock(ExoContainer.class);
    adapters = new ArrayList<>();
    // The same list instance is returned every time, so adapters added later by register are still
    // seen.
    when(container.getComponentAdaptersOfType(ObjectHintPlugin.class)).thenReturn(adapters);
    ExoContainerContext.setCurrentContainer(container);
    service = new ObjectHintService();
  }

  @After
  public void tearDown() {
    ExoContainerContext.setCurrentContainer(previousContainer);
  }

  @Test
  public void noContributorGivesNoHint() {
    assertEquals(List.of(), service.getHints(DOCUMENT, "f1", VIEWER, Locale.ENGLISH));
  }

  @Test
  public void onlyTheContributorsOfTheTypeAreAsked() {
    ObjectHintPlugin notes = plugin(NOTE, "a note hint");
    ObjectHintPlugin files = plugin(DOCUMENT, "a file hint");
    // notes sorts ahead of files by class name, so only the type filter can keep it from being
    // asked.
    register(A.class, notes);
    register(B.class, files);

    assertEquals(List.of("a file hint"), service.getHints(DOCUMENT, "f1", VIEWER, Locale.FRENCH));
    verify(notes, never()).getHints(any(), any(), any());
    verify(files).getHints("f1", VIEWER, Locale.FRENCH);
  }

  @Test
  public void contributorsAreAskedInClassNameOrder() {
    // M is registered before A, so getting first then second shows the order comes from class
    // names (the $A and $M suffixes), not from insertion order.
    register(M.class, plugin(DOCUMENT, "second"));
    register(A.class, plugin(DOCUMENT, "first"));

    assertEquals(List.of("first", "second"), service.getHints(DOCUMENT, "f1", VIEWER, Locale.ENGLISH));
  }

  @Test
  public void aFailingContributorIsSkipped() {
    ObjectHintPlugin failing = mock(ObjectHintPlugin.class);
    when(failing.getObjectType()).thenReturn(DOCUMENT);
    // One contributor throws and the next returns null; neither adds a line, and M's line still
    // comes through.
    when(failing.getHints(any(), any(), any())).thenThrow(new IllegalStateException("down"));
    ObjectHintPlugin nullAnswer = mock(ObjectHintPlugin.class);
    when(nullAnswer.getObjectType()).thenReturn(DOCUMENT);
    when(nullAnswer.getHints(any(), any(), any())).thenReturn(null);
    register(A.class, failing);
    register(B.class, nullAnswer);
    register(M.class, plugin(DOCUMENT, "kept"));

    assertEquals(List.of("kept"), service.getHints(DOCUMENT, "f1", VIEWER, Locale.ENGLISH));
  }

  @Test
  public void aContributorWithoutTypeIsLeftOut() {
    ObjectHintPlugin broken = mock(ObjectHintPlugin.class);
    // The type lookup itself fails, so this contributor cannot be matched to any type.
    when(broken.getObjectType()).thenThrow(new IllegalStateException("broken"));
    register(A.class, broken);
    register(B.class, plugin(DOCUMENT, "kept"));

    assertEquals(List.of("kept"), service.getHints(DOCUMENT, "f1", VIEWER, Locale.ENGLISH));
  }

  @Test
  public void linesAreStrippedKeptOnceAndBlankOnesDropped() {
    // Expected trace: "  same  " is stripped to "same", the empty, null and spaces-only lines are
    // dropped, and B's "same" is dropped as a repeat, which leaves same, other.
    register(A.class, plugin(DOCUMENT, "  same  ", "", null, "   "));
    register(B.class, plugin(DOCUMENT, "same", "other"));

    assertEquals(List.of("same", "other"), service.getHints(DOCUMENT, "f1", VIEWER, Locale.ENGLISH));
  }

  @Test
  public void linesAreCappedAndCut() {
    // Eight lines, hint 0 to hint 7, run into the cap of five. Only hint 0 to hint 4 survive, and
    // B's line is not reached at all.
    String[] many = IntStream.range(0, 8).mapToObj(i -> "hint " + i).toArray(String[]::new);
    register(A.class, plugin(DOCUMENT, many));
    register(B.class, plugin(DOCUMENT, "x".repeat(350)));

    List<String> hints = service.getHints(DOCUMENT, "f1", VIEWER, Locale.ENGLISH);
    assertEquals(Arrays.asList(many).subList(0, 5), hints);

    // Clearing the live list and registering only the 350 character line isolates the cut, which
    // leaves it at 300 characters.
    adapters.clear();
    register(A.class, plugin(DOCUMENT, "x".repeat(350)));
    hints = service.getHints(DOCUMENT, "f1", VIEWER, Locale.ENGLISH);
    assertEquals(1, hints.size());
    assertEquals(300, hints.get(0).length());
  }

  @Test
  public void aMissingArgumentAsksNoContributor() {
    ObjectHintPlugin files = plugin(DOCUMENT, "hint");
    register(A.class, files);

    // A null identity, a blank id and a null type each give an empty result, and the never check
    // below shows files was not called for any of them.
    assertTrue(service.getHints(DOCUMENT, "f1", null, Locale.ENGLISH).isEmpty());
    assertTrue(service.getHints(DOCUMENT, " ", VIEWER, Locale.ENGLISH).isEmpty());
    assertTrue(service.getHints(null, "f1", VIEWER, Locale.ENGLISH).isEmpty());

    verify(files, never()).getHints(any(), any(), any());
  }

  private void register(Class<?> beanClass, ObjectHintPlugin plugin) {
    // The bean class name becomes the adapter name, which is what sets the order; the supplier
    // returns the given mock.
    SpringBeanComponentAdapter adapter = new SpringBeanComponentAdapter("test",
                                                                        beanClass.getName(),
                                                                        beanClass,
                                                                        () -> plugin);
    adapters.add(adapter);
  }

  private static ObjectHintPlugin plugin(String objectType, String... hints) {
    ObjectHintPlugin plugin = mock(ObjectHintPlugin.class);
    when(plugin.getObjectType()).thenReturn(objectType);
    when(plugin.getHints(any(), any(), any())).thenReturn(Arrays.asList(hints));
    return plugin;
  }

  /**
   * A, B and M carry no code; only their names are used, to order the contributors.
   */
  private static final class A {
    // A class spared to name registered contributors
  }
  private static final class B {
    // A class spared to name registered contributors
  }
  private static final class M {
    // A class spared to name registered contributors
  }

}
