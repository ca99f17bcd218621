// Stand-in for the platform's encryption config: defines the internal encryption service.
package com.torneno.common.config;

import com.torneno.encryption.InternalEncryptionService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EncryptionSpringConfig {
  @Bean
  public InternalEncryptionService internalEncryptionService() {
    return new InternalEncryptionService();
  }
}
