// Stand-in for the platform's record config: the record type service, links and references.
package com.torneno.record;

import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.record.service.RecordTypeDefinitionService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RecordSpringConfig {
  @Bean
  public RecordTypeDefinitionService recordTypeDefinitionService() {
    return new RecordTypeDefinitionService();
  }

  @Bean
  public RecordTypeLinkBuilder recordTypeLinkBuilder() {
    return new RecordTypeLinkBuilder();
  }

  @Bean
  public PortableLiteralStorageTypeFactory portableLiteralStorageTypeFactory() {
    return new PortableLiteralStorageTypeFactory();
  }
}
