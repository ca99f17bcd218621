// Stand-in for the platform's portal persistence config: defines the in-memory portal service.
package com.torneno.portal.persistence;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PortalServiceSpringConfig {
  @Bean
  public PortalService portalService() {
    return new PortalService();
  }
}
