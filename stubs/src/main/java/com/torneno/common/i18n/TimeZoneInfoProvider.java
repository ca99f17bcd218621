// Stand-in for the platform's time zone information: a time zone's display name in a locale, with
// its standard offset from GMT, e.g. "(GMT+01:00) Central European Standard Time".
package com.torneno.common.i18n;

import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneInfoProvider {
  public String getDisplayName(String timeZoneId, Locale locale) {
    TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
    int minutes = timeZone.getRawOffset() / 60_000;
    return String.format("(GMT%s%02d:%02d) %s", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60,
        timeZone.getDisplayName(false, TimeZone.LONG, locale));
  }
}
