// Stand-in for the platform's data store config: defines the data store repository, which keeps its
// data stores as content of the legacy content service.
package com.torneno.type.external.spring;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.type.external.config.DataStoreConfigRepository;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(AppianLegacyServicesSpringConfig.class)
public class DataStoresSpringConfig {
  @Bean
  public DataStoreConfigRepository dataStoreConfigRepository(ContentService contentService) {
    return new DataStoreConfigRepository(contentService);
  }
}
