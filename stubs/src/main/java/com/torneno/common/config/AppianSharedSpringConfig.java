// Stand-in for the platform's shared config: defines the suite and deployment settings beans.
package com.torneno.common.config;

import com.torneno.suite.DeploymentEnvironmentConfiguration;
import com.torneno.suite.SuiteConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianSharedSpringConfig {
  @Bean
  public SuiteConfiguration suiteConfiguration() {
    return new SuiteConfiguration();
  }

  @Bean
  public DeploymentEnvironmentConfiguration deploymentEnvironmentConfiguration() {
    return new DeploymentEnvironmentConfiguration();
  }
}
