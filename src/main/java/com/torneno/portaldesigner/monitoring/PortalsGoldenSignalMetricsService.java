/*
 * Fetches golden-signal metrics for all portals over a time window from
 * PortalAdministrationService, retrying up to three times when the call throws or any portal's
 * result lists errored metric names. A result with no errored names is returned at once. Otherwise
 * the result with the fewest distinct errored names is kept and returned after the last attempt,
 * or an empty list if every attempt threw. Attempt counts and retry exhaustion are recorded in
 * PortalsGoldenSignalLoggingPrometheusMetrics.
 */
package com.torneno.portaldesigner.monitoring;

import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.publicportal.service.data.PortalMetrics;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queries golden signal metrics from PAS, retrying when some of them are missing.
 */
public class PortalsGoldenSignalMetricsService {

    private static final Logger LOG = LoggerFactory.getLogger(PortalsGoldenSignalMetricsService.class);

    // If any requested golden signal metrics are missing from a PAS response, then we retry all of them.
    private static final List<String> METRIC_NAMES = Lists.newArrayList(
        "portal:appian_portal_evaluation_requests:increase5m",
        "portal:appian_portal_evaluation_errors:increase5m",
        "portal:appian_portal_evaluation_latency_seconds_bucket:50quantile",
        "portal:appian_portal_evaluation_latency_seconds_bucket:90quantile",
        "portal:appian_portal_evaluation_latency_seconds_bucket:99quantile"
    );
    /**
     * Total attempts, including the first; attempts follow one another with no delay.
     */
    private static final int MAX_TRIES = 3;

    private final PortalAdministrationService portalAdministrationService;
    private final PortalsGoldenSignalLoggingPrometheusMetrics loggingPrometheusMetrics;

    public PortalsGoldenSignalMetricsService(
            PortalAdministrationService portalAdministrationService,
            PortalsGoldenSignalLoggingPrometheusMetrics loggingPrometheusMetrics
    ) {
        this.portalAdministrationService =  portalAdministrationService;
        this.loggingPrometheusMetrics = loggingPrometheusMetrics;
    }

    public List<PortalMetrics> getGoldenSignalMetrics(int startTime, int endTime) {
        return getGoldenSignalMetricsWithRetries(startTime, endTime);
    }

    private List<PortalMetrics> getGoldenSignalMetricsWithRetries(int startTime, int endTime) {
        // Stays empty, and is returned as empty, if every attempt throws or no result beats the
        // starting count.
        List<PortalMetrics> currentPortalMetricsList = new ArrayList<>();
        // Starting at the full count of five means a result is kept only if fewer than five
        // distinct names errored. Example: attempt 1 misses 2 and is kept; attempt 2 misses 2, a
        // tie, so attempt 1 stays; attempt 3 misses 1 and replaces it.
        int numMissingMetrics = METRIC_NAMES.size();
        for (int attempt = 1; attempt <= MAX_TRIES; attempt++) {
            try {
                List<PortalMetrics> metricsListFromRetry = portalAdministrationService.getMetrics(METRIC_NAMES, startTime, endTime);
                // Distinct errored names unioned across all portals, skipping portals whose error
                // list is null; two portals missing the same metric count once.
                Set<String> errorMetricNamesSet = metricsListFromRetry
                    .stream()
                    .filter(portalMetrics -> portalMetrics.getErrorMetricNames() != null)
                    .map(PortalMetrics::getErrorMetricNames)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
                if (errorMetricNamesSet.isEmpty()) {
                    LOG.info("Successfully got all requested golden signal metrics from PAS, returning them now");
                    // Records the number of the attempt that succeeded, from 1 to 3.
                    loggingPrometheusMetrics.recordNumAttemptsToGetMetrics(attempt);
                    return metricsListFromRetry;
                }
                // Keep metricsListFromRetry as currentPortalMetricsList if it has fewer missing metrics;
                // on a tie the earlier result is kept.
                if (numMissingMetrics > errorMetricNamesSet.size()) {
                    numMissingMetrics = errorMetricNamesSet.size();
                    currentPortalMetricsList = metricsListFromRetry;
                }
            } catch (Exception e) {
                // Any exception is logged and swallowed, so the loop moves on to the next attempt
                // and a throwing attempt never replaces the kept result.
                LOG.info("An exception occurred when getting golden signal metrics from PAS, will retry if retries remaining", e);
            }
        }
        LOG.info("Failed to get all requested golden signal metrics from PAS (missing {}/{} metrics); returning what was retrieved", numMissingMetrics, METRIC_NAMES.size());
        // On exhaustion the attempt count is always recorded as MAX_TRIES, whether the attempts
        // threw or returned partial results.
        loggingPrometheusMetrics.recordNumAttemptsToGetMetrics(MAX_TRIES);
        loggingPrometheusMetrics.recordMaxRetriesExceeded();
        return currentPortalMetricsList;
    }
}
