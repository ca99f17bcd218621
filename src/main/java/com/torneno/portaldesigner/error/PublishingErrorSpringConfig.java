/*
 * Exposes the sanitizer registry as a bean, built from the list of every PublishingErrorSanitizer
 * bean that Spring finds in the context.
 */
package com.torneno.portaldesigner.error;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PublishingErrorSpringConfig {

  @Bean
  public PublishingErrorTransformerRegistry publishingErrorTransformerRegistry(
    List<PublishingErrorSanitizer> publishingErrorSanitizerList) {

    return new PublishingErrorTransformerRegistry(publishingErrorSanitizerList);
  }
}
