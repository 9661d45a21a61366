package io.melbetro.social.core.profileproperty.service;

import io.melbetro.social.core.identity.service.AccountKindService;

import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.social.core.profileproperty.storage.ProfileSettingStorage;
import org.welvelix.social.core.storage.api.IdentityStorage;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Verifies the Spring wiring of the profile form field service: when another
 * bean of the {@link AccountKindService} type, named like the kernel's one, is
 * available, the "accountKindService" bean is the one injected.
 */
@SpringBootTest(classes = { ProfileFormFieldService.class,
    ProfileFormFieldServiceWiringTest.TwoAccountKindServices.class })
@RunWith(SpringRunner.class)
public class ProfileFormFieldServiceWiringTest {

  /**
   * The name of the bean the kernel publishes for the account kind service,
   * which must not be the one injected.
   */
  private static final String KERNEL_BEAN_NAME =
                                               "io.melbetro.social.core.identity.service.AccountKindService";

  // Mocked because only the wiring is tested here and these collaborators are never called.
  @MockitoBean
  private ProfileSettingStorage profileSettingStorage;

  @MockitoBean
  private IdentityStorage identityStorage;

  @MockitoBean
  private IdentityManager identityManager;

  // Resolved by bean name, so it is the mock declared under "accountKindService".
  @Autowired
  @Qualifier("accountKindService")
  private AccountKindService accountKindService;

  // The second bean of the same type, named like the kernel's one, which the service must not
  // receive.
  @Autowired
  @Qualifier(KERNEL_BEAN_NAME)
  private AccountKindService kernelAccountKindService;

  @Autowired
  private ProfileFormFieldService profileFormFieldService;

  @Test
  public void testAccountKindServiceIsTheServiceBeanWhenTheKernelPublishesAnother() { // NOSONAR
    // Reads the private field directly, because the service does not expose the injected instance.
    Object injected = ReflectionTestUtils.getField(profileFormFieldService,
                                                   "accountKindService");
    Assert.assertSame(accountKindService, injected);
    // Both beans are different mocks, so a wrong choice of bean would fail here.
    Assert.assertNotSame(kernelAccountKindService, injected);
  }

  @TestConfiguration
  static class TwoAccountKindServices { // NOSONAR

    @Bean("accountKindService")
    AccountKindService accountKindService() { // NOSONAR
      return Mockito.mock(AccountKindService.class);
    }

    @Bean(KERNEL_BEAN_NAME)
    AccountKindService kernelAccountKindService() { // NOSONAR
      return Mockito.mock(AccountKindService.class);
    }

  }

}
