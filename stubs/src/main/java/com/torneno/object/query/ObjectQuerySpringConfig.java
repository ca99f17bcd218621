// Stand-in for the platform's object query config: defines the object query service.
package com.torneno.object.query;

import com.torneno.object.AppianObjectService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectQuerySpringConfig {
  @Bean
  public AppianObjectService appianObjectService() {
    return new AppianObjectService();
  }
}
