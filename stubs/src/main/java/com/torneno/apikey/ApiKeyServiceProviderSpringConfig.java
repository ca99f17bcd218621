// Stand-in for the platform's API key service provider config: brings the API key service of the
// API key config.
package com.torneno.apikey;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(ApiKeySpringConfig.class)
public class ApiKeyServiceProviderSpringConfig {
}
