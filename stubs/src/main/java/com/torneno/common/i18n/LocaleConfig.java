// Stand-in for the platform's locale config: the locales offered, the ones enabled in the
// globalization settings.
package com.torneno.common.i18n;

import com.torneno.suiteapi.portal.GlobalizationService;

import java.util.List;
import java.util.Locale;

public class LocaleConfig {
  private final GlobalizationService globalizationService;

  public LocaleConfig(GlobalizationService globalizationService) {
    this.globalizationService = globalizationService;
  }

  public List<Locale> getAvailableLocales() {
    return globalizationService.getLocales();
  }
}
