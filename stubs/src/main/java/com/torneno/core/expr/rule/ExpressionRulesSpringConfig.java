// Stand-in for the platform's expression repositories config: defines the rule repository (whose
// literal portal references are resolved against the portal service), the function repository and
// the evolution metadata.
package com.torneno.core.expr.rule;

import com.torneno.core.expr.portable.environment.EvolutionMetadataProviders;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalServiceSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(PortalServiceSpringConfig.class)
public class ExpressionRulesSpringConfig {
  @Bean
  public RuleRepository ruleRepository(PortalService portalService) {
    return new RuleRepository(portalService);
  }

  @Bean
  public FunctionRepository functionRepository() {
    return new FunctionRepository();
  }

  @Bean
  public EvolutionMetadataProviders evolutionMetadataProviders() {
    return new EvolutionMetadataProviders();
  }
}
