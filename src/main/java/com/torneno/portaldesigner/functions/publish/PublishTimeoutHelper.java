package com.torneno.portaldesigner.functions.publish;

import com.torneno.publicportal.service.data.PortalStatus;

import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Decides whether a published portal has exceeded the publishing time limit.
 */
public class PublishTimeoutHelper {
    // time limit in minutes
    private static final long PUBLISHED_TIME_LIMIT_MINUTES = 10;

    /**
     * Helper method to check if published time has already exceeded the publishing time limit,
     * given the Portal's status, `updatedOn` time string and a logger.
     *
     * @param portalStatus - the current portal status
     * @param updatedOn - the time string to indicate the time when the portal status is last updated on
     * @param logger - logger for parse warnings
     *
     * @return true if the published time limit is exceeded, otherwise false
     */
    public boolean isPublishedTimeLimitExceeded(PortalStatus portalStatus, String updatedOn, Logger logger) {
        // Only a PUBLISHED status with a non-blank updatedOn is checked; everything else counts as
        // not exceeded.
        if (StringUtils.isBlank(updatedOn) || portalStatus != PortalStatus.PUBLISHED) {
            return false;
        }

        try {
            // updatedOn must be an ISO-8601 timestamp with an offset.
            OffsetDateTime offsetDateTime = OffsetDateTime.parse(updatedOn);
            // Truncates to whole minutes, so 9 min 59 s counts as 9 and the limit trips only at 10
            // full minutes. A future timestamp gives a negative duration, which counts as not
            // exceeded.
            long duration = offsetDateTime.until(OffsetDateTime.now(), ChronoUnit.MINUTES);

            if (duration >= PUBLISHED_TIME_LIMIT_MINUTES) {
                return true;
            }
        } catch (Exception e) {
            // An unparseable value is logged and treated as not exceeded.
            logger.warn("Unable to parse Portal `updatedOn` " + updatedOn + ", skip published time limit check.");
        }

        return false;
    }
}
