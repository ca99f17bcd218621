// Stand-in for the platform's text lookup: a bundle's text for the key in the locale, formatted with
// the arguments.
package com.torneno.core.expr.fn.text;

import com.torneno.util.BundleUtils;

import java.util.Locale;

public final class ResourceFromBundleAppianInternal {
  private ResourceFromBundleAppianInternal() {
  }

  public static String getInternationalizedValue(String bundleName, String key, Locale locale, Object... args) {
    return BundleUtils.getText(BundleUtils.getBundle(bundleName, locale), key, args);
  }
}
