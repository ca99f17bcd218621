// Stand-in for the platform's feature toggle config: defines the toggle client, which reads the defaults
// of every FeatureToggleDefinition bean.
package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EngFeatureTogglesSpringConfig {
  @Bean
  public FeatureToggleClient featureToggleClient(ObjectProvider<FeatureToggleDefinition> definitions) {
    return new FeatureToggleClient(definitions);
  }
}
