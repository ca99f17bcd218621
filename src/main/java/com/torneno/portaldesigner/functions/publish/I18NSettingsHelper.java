/*
 * Builds an I18NConfiguration that pairs a locale, calendar and time zone id with its display
 * name. Each populate step asks the InternationalizationSettings instance for a map that holds
 * parallel arrays of available ids and display names. A requested id that is null falls back to
 * the primary value. The display name is whatever sits at the same index in the names array as the
 * id does in the ids array. One entry point passes nulls for all three ids; the other passes ids
 * supplied by the caller, such as the ones stored on a portal.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.common.i18n.LocaleConfig;
import com.torneno.common.i18n.TimeZoneInfoProvider;
import com.torneno.expr.server.scriptingfunctions.InternationalizationSettings;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.Map;
import java.util.function.Supplier;

public class I18NSettingsHelper {
    private final GlobalizationService globalizationService;
    private final UserProfileService userProfileService;
    private final LocaleConfig localeConfig;
    private final ServiceContextProvider serviceContextProvider;
    private final TimeZoneInfoProvider timeZoneInfoProvider;
    /**
     * Called once per getI18NConfiguration, so the three lookups in a single call share one
     * settings instance.
     */
    private final Supplier<InternationalizationSettings> settingsSupplier;

    public I18NSettingsHelper(
        GlobalizationService globalizationService,
        UserProfileService userProfileService,
        LocaleConfig localeConfig,
        ServiceContextProvider serviceContextProvider,
        TimeZoneInfoProvider timeZoneInfoProvider,
        Supplier<InternationalizationSettings> settingsSupplier
    ) {
        this.globalizationService = globalizationService;
        this.userProfileService = userProfileService;
        this.localeConfig = localeConfig;
        this.serviceContextProvider = serviceContextProvider;
        this.timeZoneInfoProvider = timeZoneInfoProvider;
        this.settingsSupplier = settingsSupplier;
    }

    /**
     * Its constructor and setters are private, so only the enclosing helper can create and fill
     * it; other code gets read-only getters.
     */
    public static class I18NConfiguration {
        private String localeId;
        private String displayableLocale;
        private String calendarId;
        private String displayableCalendarName;
        private String timeZoneId;
        private String displayableTimeZoneName;

        private I18NConfiguration() {}

        public String getLocaleId() {
            return localeId;
        }
        private void setLocaleId(String localeId) {
            this.localeId = localeId;
        }

        public String getDisplayableLocale() {
            return displayableLocale;
        }
        private void setDisplayableLocale(String displayableLocale) {
            this.displayableLocale = displayableLocale;
        }

        public String getCalendarId() {
            return calendarId;
        }
        private void setCalendarId(String calendarId) {
            this.calendarId = calendarId;
        }

        public String getDisplayableCalendarName() {
            return displayableCalendarName;
        }
        private void setDisplayableCalendarName(String displayableCalendarName) {
            this.displayableCalendarName = displayableCalendarName;
        }

        public String getTimeZoneId() {
            return timeZoneId;
        }
        private void setTimeZoneId(String timeZoneId) {
            this.timeZoneId = timeZoneId;
        }

        public String getDisplayableTimeZoneName() {
            return displayableTimeZoneName;
        }
        private void setDisplayableTimeZoneName(String displayableTimeZoneName) {
            this.displayableTimeZoneName = displayableTimeZoneName;
        }
    }

    /**
     * All three ids are null, so each field comes from the primary value that the settings report.
     */
    public I18NConfiguration getI18NConfigurationFromAdminConsole() {
        return getI18NConfiguration(null, null, null);
    }

    /**
     * Arguments are in the order locale, calendar, time zone, which matches the order of the
     * fields in I18NConfiguration.
     */
    public I18NConfiguration getI18NConfigurationFromIds(String localeId, String calendarId, String timeZoneId) {
        // Nulls are passed through unchanged, so each null argument falls back to its primary
        // value on its own; for example, a locale id plus two nulls keeps that locale and takes
        // the primary calendar and time zone.
        return getI18NConfiguration(localeId, calendarId, timeZoneId);
    }

    private I18NConfiguration getI18NConfiguration(
        String localeIdOrNull,
        String calendarIdOrNull,
        String timeZoneIdOrNull
    ) {
        I18NConfiguration i18NConfiguration = new I18NConfiguration();
        InternationalizationSettings internationalizationSettings = settingsSupplier.get();

        // Each step writes only its own id and display-name pair and reads back only its own id,
        // so the three results do not depend on each other.
        populateLocaleData(i18NConfiguration, localeIdOrNull, internationalizationSettings);
        populateCalendarData(i18NConfiguration, calendarIdOrNull, internationalizationSettings);
        populateTimeZoneData(i18NConfiguration, timeZoneIdOrNull, internationalizationSettings);

        return i18NConfiguration;
    }
    
    private void populateLocaleData(
        I18NConfiguration i18NConfiguration,
        String localeIdOrNull,
        InternationalizationSettings internationalizationSettings
    ) {
        TypedValue languageMap =
            internationalizationSettings.getLanguageMap_appian_internal(
                serviceContextProvider.get(), localeConfig);
        // This is an unchecked cast. Lookups below build a fresh TypedValue key, so Map.get finds
        // an entry only when TypedValue equality matches type and value.
        Map<TypedValue, TypedValue> mapOfLanguageData = (Map<TypedValue, TypedValue>) languageMap.getValue();

        // The two arrays are read as parallel lists. If either key is absent, get returns null and
        // getValue throws a NullPointerException.
        String[] arrayOfIds = (String[]) mapOfLanguageData.get(
            new TypedValue(AppianTypeLong.STRING, "availableLanguageIds")).getValue();
        String[] arrayOfNames = (String[]) mapOfLanguageData.get(
            new TypedValue(AppianTypeLong.STRING, "availableLanguages")).getValue();

        String localeIdToUse;
        if (localeIdOrNull == null) {
            // The primary locale comes from a separate settings call on the globalization service,
            // whereas the calendar and time zone read their primary id from the same map as their
            // arrays.
            TypedValue primaryLocale = internationalizationSettings.getPrimaryLanguage_appian_internal(globalizationService);

            localeIdToUse = (String) primaryLocale.getValue();
        } else {
            localeIdToUse = localeIdOrNull;
        }
        i18NConfiguration.setLocaleId(localeIdToUse);
        // Example: with ids {A, B} and names {NameA, NameB}, id B gives NameB. An id that is not
        // in the list, such as C, still becomes localeId but leaves displayableLocale null.
        i18NConfiguration.setDisplayableLocale(extractStringValue(arrayOfIds, arrayOfNames, i18NConfiguration.getLocaleId()));
    }

    private void populateCalendarData(
        I18NConfiguration i18NConfiguration,
        String calendarIdOrNull,
        InternationalizationSettings internationalizationSettings
    ) {
        // Besides the ids and display arrays, this map also carries the primary calendar id that
        // the fallback below uses.
        TypedValue calendarsData =
            internationalizationSettings.getcalendarfields_appian_internal(
                serviceContextProvider.get(), globalizationService, userProfileService);
        Map<TypedValue, TypedValue> mapOfCalendarData = (Map<TypedValue, TypedValue>) calendarsData.getValue();

        String[] arrayOfIds = (String[]) mapOfCalendarData.get(
            new TypedValue(AppianTypeLong.STRING, "calendarIds")).getValue();
        String[] arrayOfNames = (String[]) mapOfCalendarData.get(
            new TypedValue(AppianTypeLong.STRING, "calendarDisplays")).getValue();

        String calendarIdToUse;
        if (calendarIdOrNull == null) {
            TypedValue primaryCalendar = mapOfCalendarData.get(
                new TypedValue(AppianTypeLong.STRING, "primaryCalendarId"));

            // If the primaryCalendarId entry is absent, primaryCalendar is null and this line
            // throws a NullPointerException.
            calendarIdToUse = (String) primaryCalendar.getValue();
        } else {
            calendarIdToUse = calendarIdOrNull;
        }
        i18NConfiguration.setCalendarId(calendarIdToUse);
        i18NConfiguration.setDisplayableCalendarName(extractStringValue(arrayOfIds, arrayOfNames, i18NConfiguration.getCalendarId()));
    }

    private void populateTimeZoneData(
        I18NConfiguration i18NConfiguration,
        String timeZoneIdOrNull,
        InternationalizationSettings internationalizationSettings
    ) {
        // The time zone lookup also needs the time zone info provider, which the locale and
        // calendar lookups do not use.
        TypedValue timeZoneData =
            internationalizationSettings.gettimezonefields_appian_internal(
                serviceContextProvider.get(), globalizationService,
                timeZoneInfoProvider, userProfileService);
        Map<TypedValue, TypedValue> mapOfTimeZoneData =  (Map<TypedValue, TypedValue>) timeZoneData.getValue();

        String[] arrayOfIds = (String[]) mapOfTimeZoneData.get(
            new TypedValue(AppianTypeLong.STRING, "timeZoneIds")).getValue();
        String[] arrayOfNames = (String[]) mapOfTimeZoneData.get(
            new TypedValue(AppianTypeLong.STRING, "timeZoneDisplays")).getValue();

        String timeZoneIdToUse;
        if (timeZoneIdOrNull == null) {
            TypedValue primaryTimeZone = mapOfTimeZoneData.get(
                new TypedValue(AppianTypeLong.STRING, "primaryTimeZoneId"));

            // As with the calendar, the fallback id is read from the same map as the id and
            // display arrays.
            timeZoneIdToUse = (String) primaryTimeZone.getValue();
        } else {
            timeZoneIdToUse = timeZoneIdOrNull;
        }
        i18NConfiguration.setTimeZoneId(timeZoneIdToUse);
        i18NConfiguration.setDisplayableTimeZoneName(extractStringValue(arrayOfIds, arrayOfNames, i18NConfiguration.getTimeZoneId()));
    }

    // Helper method to iterate through the string array and extract the element
    private String extractStringValue(String[] arrayOfIds, String[]  arrayOfNames, String idToMatch) {
        for (int i = 0; i < arrayOfIds.length; i++) {
            if (idToMatch.equals(arrayOfIds[i])) {
                return arrayOfNames[i];
            }
        }
        return null;
    }
}
