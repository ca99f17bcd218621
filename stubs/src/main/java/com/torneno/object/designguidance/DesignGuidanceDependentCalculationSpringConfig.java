// Stand-in for the platform's config of guidance recalculation for affected objects: defines the
// consumer that hands them to the design guidance persisters.
package com.torneno.object.designguidance;

import com.torneno.designguidance.persistence.DesignGuidanceObjectInfoHelperService;
import com.torneno.designguidance.persistence.DesignGuidancePersistenceHelper;
import com.torneno.designguidance.persistence.DesignGuidancePersistenceSpringConfig;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TypeSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({DesignGuidancePersistenceSpringConfig.class, TypeSpringConfig.class})
public class DesignGuidanceDependentCalculationSpringConfig {
  @Bean
  public DesignGuidancePersisterConsumer designGuidancePersisterConsumer(
      DesignGuidancePersistenceHelper persistenceHelper, DesignGuidanceObjectInfoHelperService objectInfoHelperService,
      TypeService typeService) {
    return new DesignGuidancePersisterConsumer(persistenceHelper, objectInfoHelperService, typeService);
  }
}
