// Stand-in for the platform's legacy services config: one in-memory content service, given by the
// legacy and the admin service providers, and the process design service.
package com.torneno.common.config;

import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.process.ProcessDesignService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianLegacyServicesSpringConfig {
  @Bean
  public ContentService contentService() {
    return new ContentService();
  }

  @Bean
  public ProcessDesignService processDesignService() {
    return new ProcessDesignService();
  }

  @Bean
  public LegacyServiceProvider legacyServiceProvider(ContentService contentService) {
    return new LegacyServiceProvider(contentService);
  }

  @Bean
  public AdminServicesProvider adminServicesProvider(ContentService contentService) {
    return new AdminServicesProvider(contentService);
  }
}
