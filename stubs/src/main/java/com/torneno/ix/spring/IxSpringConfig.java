// Stand-in for the platform's import/impact-analysis config: defines the impact-analysis search and
// replicator.
package com.torneno.ix.spring;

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
}
