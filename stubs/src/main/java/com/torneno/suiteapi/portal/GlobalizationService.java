// Stand-in for the platform's globalization settings (the admin console's): the enabled locales,
// calendars (java.time chronology ids) and time zones, each with a primary one, held in memory. It
// starts with this machine's default locale, calendar and time zone as the primaries; tests and the
// host add more through the put methods.
package com.torneno.suiteapi.portal;

import com.google.common.collect.ImmutableList;

import java.time.ZoneId;
import java.time.chrono.Chronology;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class GlobalizationService {
  private final Set<Locale> locales = new LinkedHashSet<>();
  private final Set<String> calendarIds = new LinkedHashSet<>();
  private final Set<String> timeZoneIds = new LinkedHashSet<>();
  private Locale primaryLocale;
  private String primaryCalendarId;
  private String primaryTimeZoneId;

  public GlobalizationService() {
    putLocale(Locale.getDefault(), true);
    putCalendar(Chronology.ofLocale(Locale.getDefault()).getId(), true);
    putTimeZone(TimeZone.getDefault().getID(), true);
  }

  public synchronized void putLocale(Locale locale, boolean primary) {
    locales.add(locale);
    if (primary) {
      primaryLocale = locale;
    }
  }

  /** Enables the calendar of that java.time chronology id (e.g. ISO, Japanese). */
  public synchronized void putCalendar(String chronologyId, boolean primary) {
    String id = Chronology.of(chronologyId).getId();
    calendarIds.add(id);
    if (primary) {
      primaryCalendarId = id;
    }
  }

  public synchronized void putTimeZone(String timeZoneId, boolean primary) {
    String id = ZoneId.of(timeZoneId).getId();
    timeZoneIds.add(id);
    if (primary) {
      primaryTimeZoneId = id;
    }
  }

  public synchronized List<Locale> getLocales() {
    return ImmutableList.copyOf(locales);
  }

  public synchronized Locale getPrimaryLocale() {
    return primaryLocale;
  }

  public synchronized List<String> getCalendarIds() {
    return ImmutableList.copyOf(calendarIds);
  }

  public synchronized String getPrimaryCalendarId() {
    return primaryCalendarId;
  }

  public synchronized List<String> getTimeZoneIds() {
    return ImmutableList.copyOf(timeZoneIds);
  }

  public synchronized String getPrimaryTimeZoneId() {
    return primaryTimeZoneId;
  }
}
