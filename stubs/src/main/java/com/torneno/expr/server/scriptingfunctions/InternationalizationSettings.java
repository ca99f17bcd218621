// Stand-in for the platform's internationalization settings functions: the locales, calendars and
// time zones of the globalization settings, each result a map typed value whose keys and values
// are typed values (ids and display names as parallel text lists, primary ids as text). Locales
// are named in their own language, calendars and time zones in the primary locale.
package com.torneno.expr.server.scriptingfunctions;

import com.torneno.common.i18n.LocaleConfig;
import com.torneno.common.i18n.TimeZoneInfoProvider;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.time.chrono.Chronology;
import java.time.format.TextStyle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InternationalizationSettings {
  public TypedValue getLanguageMap_appian_internal(ServiceContext serviceContext, LocaleConfig localeConfig) {
    List<Locale> locales = localeConfig.getAvailableLocales();
    return map(
        "availableLanguageIds", locales.stream().map(Locale::toString).toArray(String[]::new),
        "availableLanguages", locales.stream().map(locale -> locale.getDisplayName(locale)).toArray(String[]::new));
  }

  public TypedValue getPrimaryLanguage_appian_internal(GlobalizationService globalizationService) {
    return new TypedValue(AppianTypeLong.STRING, globalizationService.getPrimaryLocale().toString());
  }

  public TypedValue getcalendarfields_appian_internal(ServiceContext serviceContext,
      GlobalizationService globalizationService, UserProfileService userProfileService) {
    List<String> ids = globalizationService.getCalendarIds();
    Locale locale = globalizationService.getPrimaryLocale();
    return map(
        "calendarIds", ids.toArray(new String[0]),
        "calendarDisplays", ids.stream().map(id -> Chronology.of(id).getDisplayName(TextStyle.FULL, locale))
            .toArray(String[]::new),
        "primaryCalendarId", globalizationService.getPrimaryCalendarId());
  }

  public TypedValue gettimezonefields_appian_internal(ServiceContext serviceContext,
      GlobalizationService globalizationService, TimeZoneInfoProvider timeZoneInfoProvider,
      UserProfileService userProfileService) {
    List<String> ids = globalizationService.getTimeZoneIds();
    Locale locale = globalizationService.getPrimaryLocale();
    return map(
        "timeZoneIds", ids.toArray(new String[0]),
        "timeZoneDisplays", ids.stream().map(id -> timeZoneInfoProvider.getDisplayName(id, locale))
            .toArray(String[]::new),
        "primaryTimeZoneId", globalizationService.getPrimaryTimeZoneId());
  }

  /** A map typed value of the given key, value, ... pairs; a value is text or a list of text. */
  private static TypedValue map(Object... keysAndValues) {
    Map<TypedValue, TypedValue> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      Object value = keysAndValues[i + 1];
      map.put(new TypedValue(AppianTypeLong.STRING, keysAndValues[i]),
          new TypedValue(value instanceof String[] ? AppianTypeLong.LIST_OF_STRING : AppianTypeLong.STRING, value));
    }
    return new TypedValue(AppianTypeLong.MAP, map);
  }
}
