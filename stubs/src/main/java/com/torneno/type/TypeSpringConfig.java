// Stand-in for the platform's type config: defines the type service.
package com.torneno.type;

import com.torneno.suiteapi.type.TypeService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TypeSpringConfig {
  @Bean
  public TypeService typeService() {
    return new TypeService();
  }
}
