// Stand-in for the platform's import/impact-analysis config: defines the impact-analysis search, the
// replicator and the dependents change log.
package com.torneno.ix.spring;

import com.torneno.ix.DependentsChangeLogger;
import com.torneno.ix.analysis.IaReplicator;
import com.torneno.ix.analysis.index.DesignObjectSearchService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class IxSpringConfig {
  @Bean
  public DesignObjectSearchService designObjectSearchService() {
    return new DesignObjectSearchService();
  }

  @Bean
  public IaReplicator iaReplicator() {
    return new IaReplicator();
  }

  @Bean
  public DependentsChangeLogger dependentsChangeLogger() {
    return new DependentsChangeLogger();
  }
}
