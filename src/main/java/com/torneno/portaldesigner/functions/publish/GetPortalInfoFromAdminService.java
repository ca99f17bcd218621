/*
 * Implements a one-argument expression function that takes a serverless webapp UUID, loads that
 * portal's administration record and returns a two-level map: the portal status name, plus a
 * nested map of locale, time zone and calendar ids with their display names. The status and the
 * three ids come from the administration service's record. The i18n helper turns the ids into
 * display names, and the timeout helper can override the status to ERROR. A null UUID, a missing
 * record or status, or any exception inside the try block gives a map of the same shape filled
 * with nulls.
 */
package com.torneno.portaldesigner.functions.publish;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.publicportal.service.data.PortalDetails;
import com.torneno.publicportal.service.data.PortalStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function that can be used to retrieve admin-managed properties of a portal.
 * It returns information that is not part of the portal as defined in the Portal Designer
 * XML, but pieces of information that may be changed in other ways.
 */
public class GetPortalInfoFromAdminService extends Function {
    private static final long serialVersionUID = 1L;
    public static final Id FN_ID = new Id(Domain.SYS, "prtl_publish_getPortalInfoFromPortalAdminService");
    /**
     * The single name here also fixes the arity: its length is passed as both bounds to check in
     * eval.
     */
    private static final String[] KEYWORDS = new String[]{ "serverlessWebappUuid" };
    private static final Logger LOG = LoggerFactory.getLogger(GetPortalInfoFromAdminService.class);

    /**
     * Transient, so these services are left out of serialization; an instance restored from a
     * serialized form would hold null in all three.
     */
    private final transient PortalAdministrationService portalAdministrationService;
    private final transient I18NSettingsHelper i18NSettingsHelper;
    private final transient PublishTimeoutHelper publishTimeoutHelper;

    public GetPortalInfoFromAdminService(
        PortalAdministrationService portalAdministrationService,
        I18NSettingsHelper i18NSettingsHelper,
        PublishTimeoutHelper publishTimeoutHelper
    ) {
        setKeywords(KEYWORDS);
        this.portalAdministrationService = portalAdministrationService;
        this.i18NSettingsHelper = i18NSettingsHelper;
        this.publishTimeoutHelper = publishTimeoutHelper;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Minimum and maximum are both the keyword count, so exactly one argument is expected.
        check(value, KEYWORDS.length, KEYWORDS.length);
        // This cast sits outside the try block, so a non-string argument fails here instead of
        // producing the null-filled map.
        String serverlessWebappUuid = (String) value[0].getValue();

        if (serverlessWebappUuid == null) {
            return buildNullReturnMap();
        }

        try {
            PortalDetails portalDetails = portalAdministrationService.getPortal(serverlessWebappUuid);
            // Without this guard, buildReturnMap would dereference a null status when it calls
            // getStatus().name().
            if (portalDetails == null || portalDetails.getStatus() == null) {
                return buildNullReturnMap();
            }

            // The helper receives the status, the last update time and this class's logger. When
            // it reports the limit exceeded, the status is overwritten on the returned details
            // object, so portalStatus reads "ERROR".
            if (publishTimeoutHelper.isPublishedTimeLimitExceeded(portalDetails.getStatus(),
                portalDetails.getUpdatedOn(),
                LOG)) {
                portalDetails.setStatus(PortalStatus.ERROR);
                return buildReturnMap(portalDetails);
            }
            return buildReturnMap(portalDetails);

        } catch (Exception e) {
            LOG.error("Failed to get portal status for {}", serverlessWebappUuid, e);
            return buildNullReturnMap();
        }
    }

    /**
     * Both builders fill the value arrays by position in these key orders; for example, index 2 of
     * the inner array must be the time zone id.
     */
    private static final String[] OUTER_KEYWORDS = new String[]{ "portalStatus", "portalI18NInfo" };
    private static final String[] INNER_KEYWORDS = new String[]{"localeId", "displayableLocale",
            "timeZoneId", "displayableTimeZone",
            "calendarId", "displayableCalendar"};
    /**
     * The nested map is kept, with six nulls, so a failed lookup exposes the same keys as a
     * successful one.
     */
    private Value buildNullReturnMap() {
        Value nullValue = Type.NULL.nullValue();
        ImmutableDictionary dictionary = new ImmutableDictionary(OUTER_KEYWORDS,
                new Value[]{nullValue,
                        Type.MAP.valueOf(new ImmutableDictionary(INNER_KEYWORDS,
                                new Value[]{nullValue,nullValue,
                                        nullValue,nullValue,
                                        nullValue,nullValue}))});
        return Type.MAP.valueOf(dictionary);
    }

    private Value buildReturnMap(PortalDetails portalDetails) {
        // The helper takes the ids in the order locale, calendar, time zone, while the inner map
        // lists time zone before calendar; each value is read through its own getter, so the two
        // orders never need to match.
        I18NSettingsHelper.I18NConfiguration i18NConfiguration = i18NSettingsHelper.getI18NConfigurationFromIds(
            portalDetails.getLocale(), portalDetails.getCalendarID(), portalDetails.getTimezoneID());

        ImmutableDictionary dictionary = new ImmutableDictionary(OUTER_KEYWORDS,
                new Value[]{Type.STRING.valueOf(portalDetails.getStatus().name()),
                        Type.MAP.valueOf(new ImmutableDictionary(INNER_KEYWORDS,
                                new Value[]{Type.STRING.valueOf(i18NConfiguration.getLocaleId()),
                                        Type.STRING.valueOf(i18NConfiguration.getDisplayableLocale()),
                                        Type.STRING.valueOf(i18NConfiguration.getTimeZoneId()),
                                        Type.STRING.valueOf(i18NConfiguration.getDisplayableTimeZoneName()),
                                        Type.STRING.valueOf(i18NConfiguration.getCalendarId()),
                                        Type.STRING.valueOf(i18NConfiguration.getDisplayableCalendarName())
                                }))});
        return Type.MAP.valueOf(dictionary);
    }
}
