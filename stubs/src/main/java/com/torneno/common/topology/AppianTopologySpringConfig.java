// Stand-in for the platform's topology config (which servers run where). The module injects none of its
// beans so far; it is here because the module's configs import it.
package com.torneno.common.topology;

import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianTopologySpringConfig {
}
