// Stand-in for the platform's users-and-groups config: defines the group and extended user services,
// and brings the user service with it.
package com.torneno.ag;

import com.torneno.security.user.SecurityUserSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(SecurityUserSpringConfig.class)
public class AgSpringConfig {
  @Bean
  public ExtendedGroupService extendedGroupService() {
    return new ExtendedGroupService();
  }

  @Bean
  public ExtendedUserService extendedUserService() {
    return new ExtendedUserService();
  }
}
