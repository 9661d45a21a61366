/*
 * Boots the Spring application. Components are scanned in the four module packages named by the
 * constants below and in the kernel, jpa and web packages under io.melbetro.spring. Settings come
 * from three classpath property files. Behaviour from the PortalApplicationContextInitializer
 * superclass is inherited unchanged.
 */
package io.melbetro.social;

import io.melbetro.spring.kernel.PortalApplicationContextInitializer;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.liquibase.autoconfigure.LiquibaseAutoConfiguration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Liquibase is excluded, so Spring Boot runs no schema migration at startup. JPA repositories are
 * looked up only in the four module packages, not in the io.melbetro.spring ones.
 */
@SpringBootApplication(scanBasePackages = {
    SocialApplication.MODULE_NAME,
    SocialApplication.PORTAL_WEB_SECURITY_MODULE_NAME,
    SocialApplication.PORTAL_MODULE_NAME,
    SocialApplication.COMMONS_DIGEST_MODULE_NAME,
    "io.melbetro.spring.kernel",
    "io.melbetro.spring.jpa",
    "io.melbetro.spring.web"
}, exclude = LiquibaseAutoConfiguration.class)
@EnableJpaRepositories(basePackages = {
    SocialApplication.MODULE_NAME,
    SocialApplication.PORTAL_MODULE_NAME,
    SocialApplication.PORTAL_WEB_SECURITY_MODULE_NAME,
    SocialApplication.COMMONS_DIGEST_MODULE_NAME,
})
@PropertySources({
    // With @PropertySource, a key defined in more than one of these files takes its value from the
    // later file, so social.properties overrides the two shared files.
    @PropertySource("classpath:application.properties"),
    @PropertySource("classpath:application-common.properties"),
    @PropertySource("classpath:social.properties"),
})
public class SocialApplication extends PortalApplicationContextInitializer {

  // These constants feed both the scan list and the repository list, so changing one here changes
  // both.
  public static final String MODULE_NAME               = "io.melbetro.social";

  public static final String PORTAL_MODULE_NAME        = "io.melbetro.portal";

  public static final String PORTAL_WEB_SECURITY_MODULE_NAME   = "io.melbetro.web.security";

  public static final String COMMONS_DIGEST_MODULE_NAME         = "io.melbetro.commons.digest";

}
