// Stand-in for the platform's URI template config: defines the template registry with the platform's
// templates that the module expands, the portal log downloads, under the suite's base URL (the
// system property suite.baseUrl, default http://localhost:8080/suite).
package com.torneno.uritemplates;

import com.appian.uri.UriTemplateKey;
import com.appian.uri.UriTemplateProvider;
import com.torneno.core.expr.portable.Type;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UriTemplateSpringConfiguration {
  @Bean
  public UriTemplateProvider uriTemplateProvider() {
    String portalLogs = System.getProperty("suite.baseUrl", "http://localhost:8080/suite")
        + "/rest/a/portals/{portalId}/logs";
    UriTemplateProvider provider = new UriTemplateProvider();
    provider.put(UriTemplateKey.builder(Type.DEFERRED.getQName()).setRel("x-portals-log-download").build(),
        portalLogs + "{?intervalDuration,maxEvents}");
    provider.put(UriTemplateKey.builder(Type.DEFERRED.getQName()).setRel("x-portals-log-download-shortened").build(),
        portalLogs + "/shortened{?intervalDuration}");
    return provider;
  }
}
