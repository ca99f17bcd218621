// Stand-in for the platform's portal manager config: defines the portal administration service.
package com.torneno.publicportal;

import com.torneno.publicportal.service.PortalAdministrationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PortalManagerSpringConfig {
  @Bean
  public PortalAdministrationService portalAdministrationService() {
    return new PortalAdministrationService();
  }
}
