// Stand-in for the platform's design guidance persistence config: defines the design guidance service,
// the persistence helper (which collects the persister beans) and the object info service.
package com.torneno.designguidance.persistence;

import com.torneno.designguidance.services.DesignGuidanceService;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesignGuidancePersistenceSpringConfig {
  @Bean
  public DesignGuidanceService designGuidanceService() {
    return new DesignGuidanceService();
  }

  @Bean
  public DesignGuidancePersistenceHelper designGuidancePersistenceHelper(
      ObjectProvider<AbstractDesignGuidancePersister<?>> persisters) {
    return new DesignGuidancePersistenceHelper(persisters);
  }

  @Bean
  public DesignGuidanceObjectInfoHelperService designGuidanceObjectInfoHelperService() {
    return new DesignGuidanceObjectInfoHelperService();
  }
}
