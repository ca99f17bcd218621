// Stand-in for the platform's design guidance helpers: joins items into one text, two at a time,
// with the pattern the design guidance bundle holds under the given key (e.g. "{0}, {1}").
package com.torneno.rules;

import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;

import java.util.List;
import java.util.Locale;

public final class DesignGuidanceCalculatorUtils {
  private static final String BUNDLE = "text.java.com.torneno.core.design-guidance.resources";

  private DesignGuidanceCalculatorUtils() {
  }

  /** The items joined in order; "" when there are none. */
  public static String joinWrappedItemList(List<String> items, String joinPatternKey, Locale locale) {
    String joined = items.isEmpty() ? "" : items.get(0);
    for (String item : items.subList(Math.min(1, items.size()), items.size())) {
      joined = ResourceFromBundleAppianInternal.getInternationalizedValue(BUNDLE, joinPatternKey, locale, joined, item);
    }
    return joined;
  }
}
