package io.melbetro.social.core.identity.plugin;

/**
 * A second, distinct test-use {@link AccountKindPlugin} (kind {@code drone},
 * grouped under {@code /platform/drones}).
 */
public class TestOtherAccountKindPlugin extends TestAccountKindPlugin {

  /**
   * Reuses the base class's other constants so this plugin's kind and group never match the
   * default plugin's.
   */
  public TestOtherAccountKindPlugin() {
    super(OTHER_KIND, OTHER_GROUP_ID);
  }

}
