// Stand-in for the platform's URI template registry: one template per key (type and link relation),
// registered through put by the platform's config, tests or the host.
package com.appian.uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UriTemplateProvider {
  private final Map<UriTemplateKey, UriTemplate> templates = new ConcurrentHashMap<>();

  public void put(UriTemplateKey key, String template) {
    templates.put(key, new UriTemplate(template));
  }

  public UriTemplate getUriTemplate(UriTemplateKey key) {
    UriTemplate template = templates.get(key);
    if (template == null) {
      throw new IllegalArgumentException("No URI template for " + key);
    }
    return template;
  }
}
