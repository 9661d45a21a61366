/*
 * Boots the portal container from its classpath configuration and starts the Spring application on
 * it. The tests then check two things: which beans the container and the application share, and
 * what the application's services do from end to end. Most tests go through runInARequest, which
 * gives each one its own boot, one request of the host around the work, and a stop. The restart
 * test boots twice on one temporary data folder and carries values from the first run to the
 * second in an array. Checked exceptions inside the work are rethrown as IllegalStateException,
 * because a Consumer may throw none.
 */
package io.melbetro.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.melbetro.social.activity.schedule.ActivityPublicationPlugin;
import io.melbetro.social.category.injection.CategoryImportService;
import io.melbetro.social.category.storage.CategoryStorage;
import io.melbetro.social.core.identity.service.AccountKindService;
import io.melbetro.social.core.identity.service.ContainerAccountKindService;
import io.melbetro.social.core.profileproperty.constant.ProfileFormKind;
import io.melbetro.social.core.profileproperty.model.ProfilePropertyValue;
import io.melbetro.social.core.profileproperty.service.ProfileFormFieldService;
import io.melbetro.portal.navigation.model.NavigationConfiguration;
import io.melbetro.social.hidden.service.HiddenApplicationServiceImpl;
import io.melbetro.social.hint.service.ObjectHintService;
import io.melbetro.social.navigation.service.NavigationConfigurationServiceImpl;
import io.melbetro.social.organizationalchart.service.OrganizationalChartSettingService;
import io.melbetro.social.reminder.service.ChangesReminderService;
import io.melbetro.social.search.SpaceSearchConnector;
import io.melbetro.social.search.service.SearchMatchService;
import io.melbetro.social.translation.storage.TranslationStorage;
import io.melbetro.social.upgrade.HiddenPositionReindexUpgradePlugin;
import io.melbetro.social.usercard.model.UserCardSettings;
import io.melbetro.social.usercard.service.UserCardSettingService;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.commons.upgrade.UpgradePluginRunner;
import org.welvelix.container.ExoContainerContext;
import org.welvelix.container.PortalContainer;
import org.welvelix.container.component.RequestLifeCycle;
import org.welvelix.portal.rest.UserAccount;
import org.welvelix.portal.rest.UserAccountService;
import org.welvelix.services.naming.DataSourceContextFactory;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.security.ConversationRegistry;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.common.lifecycle.LifeCycleCompletionService;
import org.welvelix.social.core.identity.model.Identity;
import org.welvelix.social.core.identity.model.Profile;
import org.welvelix.social.core.identity.provider.OrganizationIdentityProvider;
import org.welvelix.social.core.jpa.search.ProfileSearchConnector;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.ProfilePropertyService;
import org.welvelix.social.core.profileproperty.model.ProfilePropertySetting;
import org.welvelix.social.core.profileproperty.storage.ProfileSettingStorage;

/**
 * The start of {@link SocialApplication} inside the portal container booted from the classpath configuration.
 */
public class SocialApplicationTest {

  /**
   * Boots and stops by hand rather than through runInARequest, so its look-ups run with no request
   * begun.
   */
  @Test
  public void theApplicationAndThePortalContainerShareTheirComponents() {
    PortalContainer container = PortalContainer.boot(getClass().getClassLoader(), List.of(PortalContainer.CONFIGURATION));
    // The try closes the context before the finally stops the container, so the application shuts
    // down while the container is still running.
    try (ConfigurableApplicationContext context = new SocialApplication().start(container)) {
      // The container's components are beans named by their key: the kernel's account kind service stands
      // beside Spring's own
      Object kernelService = context.getBean(AccountKindService.class.getName());
      assertTrue(kernelService instanceof ContainerAccountKindService);
      // Spring's own bean, named accountKindService, is a separate object, so a look-up by that
      // name and one by the interface's key give two instances.
      assertNotSame(kernelService, context.getBean("accountKindService"));
      // The container gives the same instance by type, so the bean is the container's component
      // itself and not a second instance.
      assertSame(kernelService, container.getComponentInstanceOfType(AccountKindService.class));
      // The application's beans are reached by the container's look-ups by type
      assertSame(context.getBean(SearchMatchService.class), ExoContainerContext.getService(SearchMatchService.class));
      // Both ExoContainerContext and the container itself are checked, so either route of look-up
      // by type lands on the Spring bean.
      assertSame(context.getBean(ObjectHintService.class), container.getComponentInstanceOfType(ObjectHintService.class));
      // The spaces' search, with the query templates of core's resources
      assertTrue(context.getBean(SpaceSearchConnector.class).isEnabled());
      // The profiles' search, with the users' permissions
      assertNotNull(context.getBean(ProfileSearchConnector.class));
      assertNotNull(context.getBean(ActivityPublicationPlugin.class));
    } finally {
      container.stop();
    }
  }

  /**
   * The default categories are imported at the first start on an empty data folder, with their English names, and
   * not again at the restart; the upgrades run at the first start.
   */
  @Test
  public void whatTheApplicationStoresIsReadBackAfterARestartOnTheSameDataFolder() throws Exception {
    // A new temporary directory gives the first start an empty data folder, which is what makes
    // the category import run.
    System.setProperty(DataSourceContextFactory.DATA_FOLDER, Files.createTempDirectory("social-data").toString());
    // An array, as the lambdas may not assign locals: index 0 keeps the imported category's id and
    // index 1 the category count from the first start, for comparison after the restart.
    long[] firstStart = new long[2];
    try {
      runInARequest(context -> {
        // The id is read back from the import's record in the settings, and importedId also checks
        // that a category with that id exists.
        firstStart[0] = importedId(context, "workAreasCategory");
        // Labels are keyed by object type, id as a string and field: for an id of 3 the lookup is
        // category, "3", name, and its English label must be Work Areas.
        assertEquals("Work Areas",
                     context.getBean(TranslationStorage.class)
                            .getTranslationLabels("category", String.valueOf(firstStart[0]), "name")
                            .get(Locale.ENGLISH));
        // Counted by direct SQL, so a second import after the restart would show up even if the
        // record kept the old id.
        firstStart[1] = categoryCount();
        context.getBean(ChangesReminderService.class).acknowledge("john", "notes-tree");
        NavigationConfigurationServiceImpl navigation = context.getBean(NavigationConfigurationServiceImpl.class);
        // The configuration is read, changed and written back as a whole rather than set field by
        // field.
        NavigationConfiguration configuration = navigation.getConfiguration();
        configuration.getSidebar().setAllowUserCustomHome(false);
        navigation.updateConfiguration(configuration);
        // A record under the plugin's class name in the global upgrades scope shows that the
        // upgrade ran at this first start.
        assertNotNull(context.getBean(SettingService.class)
                             .get(Context.GLOBAL, UpgradePluginRunner.UPGRADES_SCOPE,
                                  HiddenPositionReindexUpgradePlugin.class.getName()));
        // Listed on the account form but not on the registration form, which is what the two
        // listed-settings checks after the restart expect.
        ProfilePropertySetting department = new ProfilePropertySetting();
        department.setPropertyName("department");
        department.setPropertyType("text");
        department.setEditable(true);
        department.setListedOnAccountForm(true);
        try {
          context.getBean(ProfilePropertyService.class).createPropertySetting(department);
          // The first field of the user card is department, the property just created; the last
          // two fields are null.
          context.getBean(UserCardSettingService.class)
                 .saveSettings(new UserCardSettings("department", "team", "city", null, null), "root");
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      });
      // The process ends: the database is closed, so the next start reads what its files hold
      DataSource dataSource = (DataSource) new InitialContext().lookup("java:/comp/env/exo-jpa_portal");
      try (Connection connection = dataSource.getConnection()) {
        connection.createStatement().execute("SHUTDOWN");
      }
      // A second boot on the same folder; every check compares with the first run, so a reset
      // store or a repeated import fails here.
      runInARequest(context -> {
        assertTrue(context.getBean(ChangesReminderService.class).isAcknowledged("john", "notes-tree"));
        assertFalse(context.getBean(NavigationConfigurationServiceImpl.class).isAllowUserHome());
        // The same id and the same count mean the import did not run again on the stored folder.
        assertEquals(firstStart[0], importedId(context, "workAreasCategory"));
        assertEquals(firstStart[1], categoryCount());
        assertEquals("department", context.getBean(UserCardSettingService.class).getSettings().firstField());
        ProfileSettingStorage settings = context.getBean(ProfileSettingStorage.class);
        // get(0) expects department to come first among the account form's listed settings.
        assertEquals("department", settings.getListedSettings(ProfileFormKind.ACCOUNT).get(0).getPropertyName());
        assertTrue(settings.getListedSettings(ProfileFormKind.REGISTRATION).isEmpty());
      });
    } finally {
      // Cleared in finally, so later boots in the same JVM do not reuse this folder.
      System.clearProperty(DataSourceContextFactory.DATA_FOLDER);
    }
  }

  @Test
  public void whenAWindowMayNoLongerBeHiddenEveryUserWhoHidItSeesItAgain() {
    runInARequest(context -> {
      HiddenApplicationServiceImpl hiddenApplications = context.getBean(HiddenApplicationServiceImpl.class);
      // Hiding is allowed first; the hidden state is then written straight into the settings,
      // keyed by application and window joined as links:news.
      hiddenApplications.setHideAllowed("links", "news", true);
      // Two users hid the window, as hiding keeps it
      for (String user : List.of("mary", "john")) {
        // Each user's hidden state is a setting with value 1 in that user's own context.
        context.getBean(SettingService.class)
               .set(Context.USER.id(user),
                    HiddenApplicationServiceImpl.HIDDEN_APPLICATIONS_SCOPE,
                    "links:news",
                    SettingValue.create("1"));
      }
      // Mary's window reads as hidden before the change, so the later false comes from forbidding
      // the hide and not from a missing setting.
      assertTrue(hiddenApplications.isHidden("links", "news", "mary"));

      // Forbidding the hide is the only step between the two checks, and it must clear the hidden
      // state for both users.
      hiddenApplications.setHideAllowed("links", "news", false);

      assertFalse(hiddenApplications.isHideAllowed("links", "news"));
      assertFalse(hiddenApplications.isHidden("links", "news", "mary"));
      assertFalse(hiddenApplications.isHidden("links", "news", "john"));
    });
  }

  @Test
  public void aUserCreatedInTheStoreGetsItsIdentityAndItsSignInIsWrittenToItsProfile() {
    runInARequest(context -> {
      try {
        UserHandler users = context.getBean(OrganizationService.class).getUserHandler();
        User user = users.createUserInstance("jane");
        user.setFirstName("Jane");
        user.setPassword("Jane-2026");
        users.createUser(user, true);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      IdentityManager identityManager = context.getBean(IdentityManager.class);
      // The identity is created on demand from the store's user, and its profile takes the first
      // name from it.
      Identity identity = identityManager.getOrCreateIdentity(OrganizationIdentityProvider.NAME, "jane");
      assertEquals("Jane", identity.getProfile().getProperty("firstName"));
      // No sign-in yet, so the profile has no last login time.
      assertNull(identity.getProfile().getProperty(Profile.LAST_LOGIN_TIME));

      // Registering a conversation state for jane acts as her sign-in.
      context.getBean(ConversationRegistry.class)
             .register(new ConversationState(new org.welvelix.services.security.Identity("jane")));

      // The identity is reloaded by id so that the check reads the time written to the stored
      // profile.
      assertNotNull(identityManager.getIdentity(identity.getId()).getProfile().getProperty(Profile.LAST_LOGIN_TIME));
    });
  }

  @Test
  public void aSavedFormValueOfAGroupSynchronizedPropertyMakesItsUserAMemberOfTheValuesGroup() {
    runInARequest(context -> {
      OrganizationService organizationService = context.getBean(OrganizationService.class);
      ProfilePropertySetting office = new ProfilePropertySetting();
      office.setPropertyName("office");
      office.setPropertyType("text");
      // Active, editable and listed on the account form, so the form below takes the value;
      // group-synchronized, so saving it maps the user to a group.
      office.setActive(true);
      office.setEditable(true);
      office.setGroupSynchronized(true);
      office.setListedOnAccountForm(true);
      try {
        organizationService.getUserHandler().createUser(organizationService.getUserHandler().createUserInstance("lena"),
                                                        true);
        context.getBean(ProfilePropertyService.class).createPropertySetting(office);
        // The synchronization reads them on a thread of its own
        RequestLifeCycle.restartTransaction();
        ProfileFormFieldService formFields = context.getBean(ProfileFormFieldService.class);
        // validate checks the raw value against the account form; save then stores the result for
        // lena, with root as the one who saves.
        formFields.save("lena",
                        formFields.validate(List.of(new ProfilePropertyValue("office", "Tunis", null)),
                                            ProfileFormKind.ACCOUNT, false, null),
                        "root");
        // Waits, with a bound of 10000, for the lifecycle tasks to finish, so that the membership
        // exists before the check instead of racing it.
        context.getBean(LifeCycleCompletionService.class).waitAllTaskFinished(10000);
        // Restarting again lets this transaction see the membership that the other thread wrote.
        RequestLifeCycle.restartTransaction();
        // The group id is built from the property name and the saved value: office and Tunis give
        // /profile/office/Tunis.
        assertFalse(organizationService.getMembershipHandler()
                                       .findMembershipsByUserAndGroup("lena", "/profile/office/Tunis")
                                       .isEmpty());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
  }

  @Test
  public void anAccountCreatedThroughTheApplicationSignsInWithItsPassword() {
    runInARequest(context -> {
      UserAccount account = new UserAccount();
      account.setUserName("john");
      account.setEmail("john@example.com");
      account.setPassword("John-2026");
      account.setLanguage("fr");
      account.setEnabled(true);
      try {
        // createUser returns the name of the user it created.
        assertEquals("john", context.getBean(UserAccountService.class).createUser(account, Locale.ENGLISH));
        // Authenticating against the organization store shows that the password was stored so it
        // matches, and not only that the user exists.
        assertTrue(context.getBean(OrganizationService.class).getUserHandler().authenticate("john", "John-2026"));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
  }

  @Test
  public void anAdministratorSavesTheSettingsOfAnOrganizationalChartInATransaction() throws Exception {
    runInARequest(context -> {
      try {
        // Saves for chart 7 as root; the false here is the value checked under
        // organizationalChartHasHeaderTitle below.
        context.getBean(OrganizationalChartSettingService.class).saveSettings("7", "@connected@", false, "root");
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
      // Chart id 7 gives the application scope organizationalChart7, and the flag is stored as the
      // string false in the global context.
      assertEquals("false",
                   context.getBean(SettingService.class)
                          .get(Context.GLOBAL, Scope.APPLICATION.id("organizationalChart7"),
                               "organizationalChartHasHeaderTitle")
                          .getValue());
    });
  }

  /**
   * Reads the id that the category import stored under nameId and checks that a category with it
   * exists; without a record, id is null and getValue fails.
   */
  private static long importedId(ConfigurableApplicationContext context, String nameId) {
    SettingValue<?> id = context.getBean(SettingService.class)
                                .get(CategoryImportService.CATEGORY_CONTEXT,
                                     CategoryImportService.CATEGORY_IMPORT_SCOPE,
                                     nameId);
    // The stored value is a string, so it is cast and parsed as a long.
    assertNotNull(context.getBean(CategoryStorage.class).getCategory(Long.parseLong((String) id.getValue())));
    return Long.parseLong((String) id.getValue());
  }

  private static long categoryCount() {
    // Opens its own connection on each call; the try closes it along with the result set.
    try (Connection connection = ((DataSource) new InitialContext().lookup("java:/comp/env/exo-jpa_portal"))
                                                                                                 .getConnection();
         ResultSet count = connection.createStatement().executeQuery("SELECT COUNT(*) FROM SOC_CATEGORIES")) {
      // next moves onto the single row that COUNT gives, and getLong(1) reads its only column.
      count.next();
      return count.getLong(1);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Starts the application, runs the work in a request of the host, and stops the application.
   */
  private void runInARequest(Consumer<ConfigurableApplicationContext> work) {
    PortalContainer container = PortalContainer.boot(getClass().getClassLoader(), List.of(PortalContainer.CONFIGURATION));
    try (ConfigurableApplicationContext context = new SocialApplication().start(container)) {
      // The request begins only after the application has started, so the work runs inside one
      // request of the host.
      RequestLifeCycle.begin(container);
      try {
        work.accept(context);
      } finally {
        // Ended in its own finally, so a failed assertion still ends the request before the
        // context closes and the container stops.
        RequestLifeCycle.end();
      }
    } finally {
      container.stop();
    }
  }

}
