// Stand-in for the platform's API key config: defines the in-memory API key service.
package com.torneno.apikey;

import com.torneno.apikey.config.ApiKeyService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ApiKeySpringConfig {
  @Bean
  public ApiKeyService apiKeyService() {
    return new ApiKeyService();
  }
}
