// Stand-in for the platform's resource bundle helpers.
package com.torneno.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public final class BundleUtils {
  private BundleUtils() {
  }

  public static ResourceBundle getBundle(String name, Locale locale) {
    return ResourceBundle.getBundle(name, locale);
  }

  public static String getText(ResourceBundle bundle, String key, Object... args) {
    return new MessageFormat(bundle.getString(key), bundle.getLocale()).format(args);
  }
}
