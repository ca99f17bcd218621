// Stand-in for the platform's connected system config: defines the connected system service and the
// mapper of connected systems to their data.
package com.torneno.connectedsystems;

import com.torneno.connectedsystems.mapping.ConnectedSystemDataMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ConnectedSystemServiceSpringConfig {
  @Bean
  public ConnectedSystemService connectedSystemService() {
    return new ConnectedSystemService();
  }

  @Bean
  public ConnectedSystemDataMapper connectedSystemDataMapper() {
    return new ConnectedSystemDataMapper();
  }
}
