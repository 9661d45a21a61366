/*
 * Tests ChangesReminderService inside a Spring context that holds only that service, with
 * SettingService replaced by a Mockito mock. Each test calls acknowledge or isAcknowledged and
 * then checks what reached the mock: a Boolean TRUE written under the user's context and the
 * "changesReminder" application scope, or no call at all. Announcement names must be 1 to 100
 * characters of letters, digits, dashes, dots or underscores. Bad names and blank users fail with
 * IllegalArgumentException before any setting is touched.
 */
package io.melbetro.social.reminder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Writes and reads the acknowledgement flags, keyed by announcement name, in
 * the user's own setting scope.
 */
@SpringBootTest(classes = ChangesReminderService.class)
@RunWith(SpringRunner.class)
public class ChangesReminderServiceTest { // NOSONAR

  private static final String  USERNAME = "john";

  /**
   * Every write and read the tests expect uses this user context, which is built from USERNAME.
   */
  private static final Context CONTEXT = Context.USER.id(USERNAME);

  private static final Scope   SCOPE   = Scope.APPLICATION.id("changesReminder");

  /**
   * The mock bean takes the place of SettingService, so the service's settings calls can be
   * checked, and get returns null unless a test stubs it.
   */
  @MockitoBean
  private SettingService       settingService;

  @Autowired
  private ChangesReminderService changesReminderService;

  @Test
  public void acknowledgeStoresTrueForTheUser() {
    changesReminderService.acknowledge(USERNAME, "LayoutEditorChangesAnnounced");

    // Then
    verify(settingService).set(eq(CONTEXT),
                               eq(SCOPE),
                               eq("LayoutEditorChangesAnnounced"),
                               argThat(value -> Boolean.TRUE.equals(value.getValue())));
  }

  @Test
  public void acknowledgeAcceptsTheNamesTheApplicationsUse() {
    // Words, dashes, dots, underscores and digits all pass
    changesReminderService.acknowledge(USERNAME, "notes-tree");
    changesReminderService.acknowledge(USERNAME, "termsAndConditions");
    // This one name covers dots, underscores, a digit and a dash together.
    changesReminderService.acknowledge(USERNAME, "a.b_c-1");

    // Then
    verify(settingService).set(eq(CONTEXT), eq(SCOPE), eq("notes-tree"), any());
    verify(settingService).set(eq(CONTEXT), eq(SCOPE), eq("termsAndConditions"), any());
    verify(settingService).set(eq(CONTEXT), eq(SCOPE), eq("a.b_c-1"), any());
  }

  @Test
  public void acknowledgeRefusesAnInvalidName() {
    // When
    assertInvalidName(null);
    assertInvalidName("");
    assertInvalidName("a b");
    assertInvalidName("a/b");
    assertInvalidName("<script>");
    // This is 101 characters, one more than the 100-character name accepted in
    // acknowledgeAcceptsTheLongestName, so the two tests pin the length limit from both sides.
    assertInvalidName("a".repeat(101));

    // Then: nothing is stored
    verify(settingService, never()).set(any(), any(), anyString(), any());
  }

  @Test
  public void acknowledgeAcceptsTheLongestName() {
    // When
    String name = "a".repeat(100);
    // Exactly 100 characters, the longest name that is still stored.
    changesReminderService.acknowledge(USERNAME, name);

    // Then
    verify(settingService).set(eq(CONTEXT), eq(SCOPE), eq(name), any());
  }

  /**
   * A user name made only of whitespace counts as blank and is refused before anything is written;
   * the message is not checked here.
   */
  @Test
  public void acknowledgeRefusesABlankUser() {
    // When/Then
    assertThrows(IllegalArgumentException.class, () -> changesReminderService.acknowledge(" ",
                                                                                          "notes-tree"));

    verify(settingService, never()).set(any(), any(), anyString(), any());
  }

  /**
   * The first assertion relies on the unstubbed mock returning null, so a setting that was never
   * stored reads as false.
   */
  @Test
  public void isAcknowledgedReadsTheUserValue() {
    // Never acknowledged
    assertFalse(changesReminderService.isAcknowledged(USERNAME, "notes-tree"));

    // Acknowledged
    when(settingService.get(CONTEXT, SCOPE, "notes-tree")).thenAnswer(i -> SettingValue.create("true"));
    // Each thenAnswer call builds a fresh SettingValue, and a later stub for the same arguments
    // replaces the earlier one.
    assertTrue(changesReminderService.isAcknowledged(USERNAME, "notes-tree"));

    // Stored as a boolean rather than a string
    when(settingService.get(CONTEXT, SCOPE, "notes-tree")).thenAnswer(i -> SettingValue.create(true));
    assertTrue(changesReminderService.isAcknowledged(USERNAME, "notes-tree"));

    // Any other value is no acknowledgement
    when(settingService.get(CONTEXT, SCOPE, "notes-tree")).thenAnswer(i -> SettingValue.create("anything"));
    // A string other than "true" gives false, so only a true value, as text or boolean, counts.
    assertFalse(changesReminderService.isAcknowledged(USERNAME, "notes-tree"));
  }

  @Test
  public void isAcknowledgedRefusesAnInvalidName() {
    // When/Then: refused before the settings are read
    IllegalArgumentException exception =
                                       assertThrows(IllegalArgumentException.class,
                                                    () -> changesReminderService.isAcknowledged(USERNAME, "a b"));

    // The read path refuses bad names with the same message key that acknowledge uses.
    assertEquals("changesReminder.invalidName", exception.getMessage());
    // Checks that validation happens before the settings read, not after it.
    verify(settingService, never()).get(any(), any(), anyString());
  }

  /**
   * Checks the shared error message for acknowledge only, and leaves the no-write check to the
   * caller.
   */
  private void assertInvalidName(String name) {
    IllegalArgumentException exception =
                                       assertThrows(IllegalArgumentException.class,
                                                    () -> changesReminderService.acknowledge(USERNAME, name));

    assertEquals("changesReminder.invalidName", exception.getMessage());
  }
}
