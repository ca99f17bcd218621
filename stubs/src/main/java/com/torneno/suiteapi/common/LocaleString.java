// Stand-in for the platform's localized text: a text per locale.
package com.torneno.suiteapi.common;

import java.util.Locale;
import java.util.Map;

public class LocaleString {
  private final Map<Locale, String> texts;

  public LocaleString(Map<Locale, String> texts) {
    this.texts = Map.copyOf(texts);
  }

  /** The text for the locale, else for its language; null when there is neither. */
  public String get(Locale locale) {
    String text = texts.get(locale);
    return text != null ? text : texts.get(new Locale(locale.getLanguage()));
  }
}
