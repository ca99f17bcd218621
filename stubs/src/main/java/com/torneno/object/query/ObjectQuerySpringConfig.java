// Stand-in for the platform's object query config: defines the object query service, its selection
// facade and the datatype provider that gives the type ids selections name.
package com.torneno.object.query;

import com.torneno.object.AppianObjectService;
import com.torneno.object.AppianObjectServiceSelectionFacade;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.external.config.DataStoreConfigRepository;
import com.torneno.type.external.spring.DataStoresSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(DataStoresSpringConfig.class)
public class ObjectQuerySpringConfig {
  /** The name of the object queries' common filter visitor. */
  public static final String FILTER_VISITOR_COMMON = "filterVisitorCommon";

  @Bean
  public AppianObjectService appianObjectService(ContentService contentService,
      DataStoreConfigRepository dataStoreConfigRepository) {
    return new AppianObjectService(contentService, dataStoreConfigRepository);
  }

  @Bean
  public AppianObjectServiceSelectionFacade appianObjectServiceSelectionFacade(AppianObjectService appianObjectService) {
    return new AppianObjectServiceSelectionFacade(appianObjectService);
  }

  @Bean
  public ExtendedDataTypeProvider extendedDataTypeProvider() {
    return new ExtendedDataTypeProvider();
  }
}
