// Stand-in for the platform's user config: defines the user service and the administrator escalator.
package com.torneno.security.user;

import com.torneno.security.auth.AdminSecurityEscalator;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.user.service.UserService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SecurityUserSpringConfig {
  @Bean
  public UserService userService() {
    return new UserService();
  }

  @Bean
  public SecurityEscalator securityEscalator() {
    return new AdminSecurityEscalator();
  }
}
