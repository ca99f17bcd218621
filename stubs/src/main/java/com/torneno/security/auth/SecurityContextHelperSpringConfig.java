// Stand-in for the platform's security context config: defines the security context bean.
package com.torneno.security.auth;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SecurityContextHelperSpringConfig {
  @Bean
  public SpringSecurityContext springSecurityContext() {
    return new SpringSecurityContext();
  }
}
