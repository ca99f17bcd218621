/*
 * Rewrites a name so it holds only letters, digits, underscores and dash-wrapped hex escapes,
 * capped at 225 characters.
 */
package com.torneno.portaldesigner.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PortalUtils {
  // Matches every character that is not a letter, digit or underscore
  private static final Pattern pattern = Pattern.compile("[^a-zA-Z0-9_]");

  private PortalUtils() {
  }

  /**
   * Each match is one UTF-16 unit, so "a.b c" becomes "a-2e-b_c".
   */
  public static String encodeName(final String name) {
    Matcher matcher = pattern.matcher(name);
    StringBuffer result = new StringBuffer();

    while (matcher.find()) {
      if (matcher.group().equals(" ")) {
        matcher.appendReplacement(result, "_");
      } else {
        matcher.appendReplacement(result, getUnicode(matcher.group()));
      }
    }

    matcher.appendTail(result);

    // strip off extra characters
    if (result.toString().length() > 225) {
      return result.toString().substring(0, 225);
    }

    return result.toString();
  }

  /**
   * "%02x" gives at least two lowercase hex digits, e.g. '.' gives "-2e-". The result never holds
   * '$' or '\', which appendReplacement would treat specially.
   */
  private static String getUnicode(String match) {
    StringBuilder encoded = new StringBuilder("-");
    for (char currentChar : match.toCharArray()) {
      encoded.append(String.format("%02x", (int) currentChar));
    }
    encoded.append("-");
    return encoded.toString();
  }
}
