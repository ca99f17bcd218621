// Stand-in for the platform's design guidance text helpers: texts of the design guidance bundle
// (text.java.com.torneno.core.design-guidance.resources), and lists joined through its patterns.
package com.torneno.rules;

import com.torneno.util.BundleUtils;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public final class DesignGuidanceCalculatorUtils {
  private static final String BUNDLE = "text.java.com.torneno.core.design-guidance.resources";
  private static final String TWO_ITEMS_KEY = "sysrule.designGuidance.twoItems.comma";

  private DesignGuidanceCalculatorUtils() {
  }

  /** The text of the key, its pattern filled with the arguments. */
  public static String getText(String key, Locale locale, Object... args) {
    return BundleUtils.getText(BundleUtils.getBundle(BUNDLE, locale), key, args);
  }

  /** The items joined pairwise, from the left, by the key's two-item pattern ("" for none). */
  public static String joinList(List<String> items, String twoItemsKey, Locale locale) {
    return items.stream().reduce((joined, item) -> getText(twoItemsKey, locale, joined, item)).orElse("");
  }

  /** Each item wrapped by the key's one-item pattern, then joined as joinList does with the two-item comma. */
  public static String joinWrappedItemList(List<String> items, String itemKey, Locale locale) {
    return joinList(items.stream().map(item -> getText(itemKey, locale, item)).collect(Collectors.toList()),
        TWO_ITEMS_KEY, locale);
  }
}
