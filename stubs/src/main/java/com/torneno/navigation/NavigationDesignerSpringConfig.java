// Stand-in for the platform's navigation designer config: defines the design object URL builder and the
// settings provider that the portal object's property transformer takes.
package com.torneno.navigation;

import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.record.ui.DesignObjectOpaqueUrlBuilder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NavigationDesignerSpringConfig {
  @Bean
  public DesignObjectOpaqueUrlBuilder designObjectOpaqueUrlBuilder() {
    return new DesignObjectOpaqueUrlBuilder();
  }

  @Bean
  public SettingsProvider settingsProvider() {
    return new SettingsProvider();
  }
}
