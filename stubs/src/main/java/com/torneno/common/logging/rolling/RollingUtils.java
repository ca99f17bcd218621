// Stand-in for the platform's log rolling helpers: formats an epoch-millisecond time in UTC.
package com.torneno.common.logging.rolling;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class RollingUtils {
  private RollingUtils() {
  }

  public static String getFormattedDate(DateTimeFormatter formatter, long epochMillis) {
    return formatter.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneOffset.UTC));
  }
}
