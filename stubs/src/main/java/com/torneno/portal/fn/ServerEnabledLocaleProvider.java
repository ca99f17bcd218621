// Stand-in for the platform's provider of the locales the server has enabled: those of the
// globalization settings, by their ids (e.g. en_US).
package com.torneno.portal.fn;

import com.torneno.suiteapi.portal.GlobalizationService;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

public class ServerEnabledLocaleProvider {
  private final GlobalizationService globalizationService;

  public ServerEnabledLocaleProvider(GlobalizationService globalizationService) {
    this.globalizationService = globalizationService;
  }

  public Set<String> getEnabledLocales() {
    return globalizationService.getLocales().stream().map(Locale::toString)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }
}
