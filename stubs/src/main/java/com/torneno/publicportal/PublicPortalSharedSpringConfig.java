// Stand-in for the platform's shared config of public portals: defines the platform beans that
// publishing reads besides the portal services: the public portal settings, the globalization
// settings with the locale config, time zone information and user profiles, the current user's
// service and security contexts, and the record type getter; and brings the export setup.
package com.torneno.publicportal;

import com.torneno.common.i18n.LocaleConfig;
import com.torneno.common.i18n.TimeZoneInfoProvider;
import com.torneno.ix.xml.XmlExportSpringConfig;
import com.torneno.record.RecordSpringConfig;
import com.torneno.record.service.RecordTypeDefinitionService;
import com.torneno.record.service.RecordTypeGetter;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.portal.GlobalizationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({RecordSpringConfig.class, XmlExportSpringConfig.class})
public class PublicPortalSharedSpringConfig {
  @Bean
  public PublicPortalConfiguration publicPortalConfiguration() {
    return new PublicPortalConfiguration();
  }

  @Bean
  public GlobalizationService globalizationService() {
    return new GlobalizationService();
  }

  @Bean
  public LocaleConfig localeConfig(GlobalizationService globalizationService) {
    return new LocaleConfig(globalizationService);
  }

  @Bean
  public TimeZoneInfoProvider timeZoneInfoProvider() {
    return new TimeZoneInfoProvider();
  }

  @Bean
  public UserProfileService userProfileService() {
    return new UserProfileService();
  }

  @Bean
  public ServiceContextProvider serviceContextProvider() {
    return new ServiceContextProvider();
  }

  @Bean
  public SecurityContextProvider securityContextProvider() {
    return new SecurityContextProvider();
  }

  @Bean
  public RecordTypeGetter recordTypeGetter(RecordTypeDefinitionService recordTypeDefinitionService) {
    return new RecordTypeGetter(recordTypeDefinitionService);
  }
}
