// Stand-in for the platform's portals configuration config: defines the portals, configured feature
// toggle and embedded interface settings.
package com.torneno.portals;

import com.torneno.suite.cfg.EmbeddedInterfaceConfiguration;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suite.cfg.PortalsConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PortalsConfigurationSpringConfig {
  @Bean
  public PortalsConfiguration portalsConfiguration() {
    return new PortalsConfiguration();
  }

  @Bean
  public FeatureToggleConfiguration featureToggleConfiguration() {
    return new FeatureToggleConfiguration();
  }

  @Bean
  public EmbeddedInterfaceConfiguration embeddedInterfaceConfiguration() {
    return new EmbeddedInterfaceConfiguration();
  }
}
