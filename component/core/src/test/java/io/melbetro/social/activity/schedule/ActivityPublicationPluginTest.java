/*
 * Checks that ActivityPublicationPlugin reports the object type "activity" and hands due-id
 * lookups and publication to a mocked ActivityManager, returning its answers unchanged. Each stub
 * uses the exact arguments the plugin is then called with, so a plugin that changed them would get
 * Mockito's default answer instead of the stubbed value.
 */
package io.melbetro.social.activity.schedule;

import java.util.List;

import org.welvelix.social.core.activity.model.ExoSocialActivity;
import org.welvelix.social.core.activity.model.ExoSocialActivityImpl;
import org.welvelix.social.core.manager.ActivityManager;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ActivityPublicationPluginTest {

  @Mock
  private ActivityManager activityManager;

  /**
   * Mockito builds the plugin and injects the mocked manager into it.
   */
  @InjectMocks
  private ActivityPublicationPlugin activityPublicationPlugin;

  @Test
  public void shouldDelegateOperationsToActivityManager() {
    Assert.assertEquals("activity", activityPublicationPlugin.getObjectType());

    Mockito.when(activityManager.getScheduledActivityIds(1200L, 0, 10)).thenReturn(List.of("15"));
    Assert.assertEquals(List.of("15"), activityPublicationPlugin.getDueObjectIds(1200L, 0, 10));

    ExoSocialActivity publishedActivity = new ExoSocialActivityImpl();
    Mockito.when(activityManager.publishScheduledActivity("15")).thenReturn(publishedActivity);
    Assert.assertEquals(publishedActivity, activityPublicationPlugin.publish("15"));
  }

}
