// Stand-in for the platform's object query config: defines the object query service.
package com.torneno.object.query;

import com.torneno.object.AppianObjectService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectQuerySpringConfig {
  /** The name of the object queries' common filter visitor. */
  public static final String FILTER_VISITOR_COMMON = "filterVisitorCommon";

  @Bean
  public AppianObjectService appianObjectService() {
    return new AppianObjectService();
  }
}
