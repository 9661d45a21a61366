/*
 * Reads the collaborative activity declaration from the classpath with Jackson into an untyped
 * Map, where JSON arrays come back as Lists and objects as Maps. It then compares each entry with
 * literal values: one module, the two counted operations, the excluded activity types and the
 * label keys.
 */
package io.melbetro.social.analytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

import tools.jackson.databind.ObjectMapper;

/**
 * Checks the collaborative activity declaration shipped as a classpath
 * resource: its modules, operations, excluded activity types and label keys.
 */
public class CollaborativeActivityDeclarationTest {

  private static final String DECLARATION_FILE = "analytics-collaborative-activities.json";

  @Test
  public void theDeclarationCountsThePostAndTheCommentAndExcludesEverySystemType() throws IOException {
    Map<String, Object> declaration;
    // getResourceAsStream returns null when the resource is missing, hence the not-null check
    // before parsing; try-with-resources closes the stream once it has been read.
    try (InputStream content = getClass().getClassLoader().getResourceAsStream(DECLARATION_FILE)) {
      Assert.assertNotNull("the declaration ships at the root of the core jar, which lands in /lib", content);
      declaration = new ObjectMapper().readValue(content, Map.class);
    }

    Assert.assertEquals(List.of("social"), declaration.get("modules"));
    Assert.assertEquals("the names AnalyticsActivityListener records a post and a comment with",
                        List.of("createActivity", "createComment"),
                        declaration.get("operations"));
    // The test requires these keys to be absent; a key present with an empty list would still
    // fail.
    Assert.assertFalse(declaration.containsKey("legacyOperations"));
    Assert.assertFalse(declaration.containsKey("browserOperations"));

    Set<String> expectedTypes = Set.of("USER_PROFILE_ACTIVITY",
                                       "exosocial:people",
                                       "USER_ACTIVITIES_FOR_RELATIONSHIP",
                                       "USER_COMMENTS_ACTIVITY_FOR_RELATIONSHIP");
    @SuppressWarnings("unchecked")
    List<String> excludedTypes = (List<String>) declaration.get("excludedActivityTypes");
    // The set comparison ignores order, and the size check below catches duplicates: with one type
    // repeated, the sets still match, but the sizes are 4 and 5.
    Assert.assertEquals(expectedTypes, new HashSet<>(excludedTypes));
    Assert.assertEquals("one entry per type", expectedTypes.size(), excludedTypes.size());

    @SuppressWarnings("unchecked")
    Map<String, Object> labels = (Map<String, Object>) declaration.get("labels");
    Assert.assertEquals("social.collaborativeActivity.help.title", labels.get("title"));
    Assert.assertEquals(List.of("social.collaborativeActivity.help.counted"), labels.get("counted"));
  }

}
