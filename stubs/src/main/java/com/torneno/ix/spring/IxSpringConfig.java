// Stand-in for the platform's import/impact-analysis config. The module injects none of its beans so far;
// it is here because the module's configs import it.
package com.torneno.ix.spring;

import org.springframework.context.annotation.Configuration;

@Configuration
public class IxSpringConfig {
}
