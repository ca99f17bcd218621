/*
 * Periodically fetches golden-signal metrics (request count, error count and latency quantiles)
 * for published portals and writes them as CSV rows, one file per portal per day, under the perf
 * logs directory. Each run of the runnable from getLoggingRunnable builds a query window that ends
 * 900 seconds before now and starts at the later of one day earlier or the previous window's end.
 * It maps serverless webapp UUIDs to portal names and fetches metrics through
 * PortalsGoldenSignalMetricsService. It then groups data points by timestamp and logs the
 * in-window rows that have activity, pointing the logger's single named file appender at the right
 * file before each row.
 */
package com.torneno.portaldesigner.monitoring;

import com.torneno.common.logging.AppianFileAppender;
import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;
import com.torneno.common.logging.rolling.RollingUtils;
import com.torneno.common.monitoring.AbstractLogScheduler;
import com.torneno.common.monitoring.MonitoringConfiguration;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalStatus;
import com.torneno.portaldesigner.util.PortalUtils;
import com.torneno.publicportal.service.data.PortalMetricDataPoint;
import com.torneno.publicportal.service.data.PortalMetrics;
import com.torneno.suite.SuiteConfiguration;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.DecimalFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalsGoldenSignalMetricsLogScheduler extends AbstractLogScheduler {

    /**
     * Log4j logger that the static block wires to the CSV file appender; the public constructor
     * passes it in as the logger used for every row.
     */
    private static final Logger PORTALS_METRICS_LOG = Logger.getLogger("portal-gs-metrics-logger");
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(PortalsGoldenSignalMetricsLogScheduler.class);
    /**
     * Shared formatter for non-whole-number metrics; the static block sets it to keep between one
     * and four fraction digits.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat();
    /**
     * Values under these keys are truncated to integers with an (int) cast instead of going
     * through DECIMAL_FORMAT, so 3.9 is written as "3".
     */
    private static final Set<String> METRICS_TO_DISPLAY_AS_WHOLE_NUMBERS = Sets.newHashSet(
            "portal:appian_portal_evaluation_requests:increase5m",
            "portal:appian_portal_evaluation_errors:increase5m"
    );
    /**
     * The same name registers the appender in the static block and looks it up again in
     * updateAppenderFileNameIfNecessary.
     */
    private static final String FILE_APPENDER_KEY = "portal-gs-metrics-appender";
    private static final DateTimeFormatter FORMATTER_FOR_LOGS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // Formatter for the date suffix of log file names
    // This formatter is used to ensure we create a new file for logs every day
    private static final DateTimeFormatter FORMATTER_FOR_FILENAMES = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    // The end of each queried interval lags the current time by this many seconds,
    // so that the metrics for the interval have had time to become available.
    static final int OFFSET_FOR_DATA_TO_REACH_AMP_SECONDS = 900;

    /**
     * Returns the current time in Unix seconds; the public constructor supplies the system clock.
     */
    private final Supplier<Integer> currentUnixSecondsSupplier;
    private final SuiteConfiguration suiteConfiguration;
    private final MonitoringConfiguration monitoringConfiguration;
    private final PortalsGoldenSignalLoggingPrometheusMetrics loggingPrometheusMetrics;
    private final PortalsGoldenSignalMetricsService portalsGoldenSignalMetricsService;
    private final PortalService portalService;
    private final Logger logger;
    /**
     * Mutable across runs: each run reads it as a lower bound for its window start and then
     * overwrites it with that run's window end.
     */
    private int endOfPreviousMetricsInterval;

    static {
        // The appender is created with no file; updateAppenderFileNameIfNecessary sets the file
        // before each row is written.
        AppianFileAppender appender = new AppianFileAppender();
        appender.setName(FILE_APPENDER_KEY);
        appender.setLayout(new PortalsGoldenSignalMetricsLayout());
        PORTALS_METRICS_LOG.setLevel(Level.INFO);
        PORTALS_METRICS_LOG.addAppender(appender);

        // With one to four fraction digits, 2.0 formats as "2.0" and 1.23456 as "1.2346".
        DECIMAL_FORMAT.setMinimumFractionDigits(1);
        DECIMAL_FORMAT.setMaximumFractionDigits(4);
    }

    public PortalsGoldenSignalMetricsLogScheduler(
            SuiteConfiguration suiteConfiguration,
            MonitoringConfiguration monitoringConfiguration,
            PortalsGoldenSignalLoggingPrometheusMetrics loggingPrometheusMetrics,
            PortalsGoldenSignalMetricsService portalsGoldenSignalMetricsService,
            PortalService portalService
    ) {
        // Delegates with the system clock and the static logger, and uses the current time as the
        // initial end of the previous interval.
        this(
                () -> (int) Instant.now().getEpochSecond(),
                suiteConfiguration,
                monitoringConfiguration,
                loggingPrometheusMetrics,
                portalsGoldenSignalMetricsService,
                portalService,
                PORTALS_METRICS_LOG,
                (int) Instant.now().getEpochSecond()
        );
    }

    public PortalsGoldenSignalMetricsLogScheduler(
            Supplier<Integer> currentUnixSecondsSupplier,
            SuiteConfiguration suiteConfiguration,
            MonitoringConfiguration monitoringConfiguration,
            PortalsGoldenSignalLoggingPrometheusMetrics loggingPrometheusMetrics,
            PortalsGoldenSignalMetricsService portalsGoldenSignalMetricsService,
            PortalService portalService,
            Logger logger,
            int initializationTimeUnixSeconds
    ) {
        this.currentUnixSecondsSupplier = currentUnixSecondsSupplier;
        this.suiteConfiguration = suiteConfiguration;
        this.monitoringConfiguration = monitoringConfiguration;
        this.loggingPrometheusMetrics = loggingPrometheusMetrics;
        this.portalsGoldenSignalMetricsService = portalsGoldenSignalMetricsService;
        this.portalService = portalService;
        this.logger = logger;
        this.endOfPreviousMetricsInterval = initializationTimeUnixSeconds;
    }

    @Override
    protected Runnable getLoggingRunnable() {
        return () -> {
            long startTimeOfLoggingRunnable = System.currentTimeMillis();
            // Example: now = 100000 gives end = 99100; if the previous end was 90000, start =
            // max(12700, 90000) = 90000. If the previous end is older than a day, start falls back
            // to end minus 86400. Within 900 seconds of construction the start exceeds the end, so
            // the timestamp filter passes no rows.
            int metricsIntervalEndTime = currentUnixSecondsSupplier.get() - OFFSET_FOR_DATA_TO_REACH_AMP_SECONDS;
            // Look back at most one day, and never before the end of the previous interval
            int metricsIntervalStartTime = Math.max(
                metricsIntervalEndTime - (int) TimeUnit.DAYS.toSeconds(1L),
                endOfPreviousMetricsInterval
            );
            // This is updated before portals are read and metrics fetched, so the window still
            // advances when the run returns early or the fetch throws.
            endOfPreviousMetricsInterval = metricsIntervalEndTime;

            // Keyed by serverless webapp UUID, which is matched against PortalMetrics.getPortalId
            // later; Collectors.toMap throws IllegalStateException if two portals share a UUID.
            Map<String, String> portalIdsToNames = portalService
                .getAll()
                .stream()
                .filter(portal -> !PortalStatus.NEW.equals(portal.getPublishInfo().getStatus()))
                .filter(portal -> portal.getPublishInfo().getServerlessWebappUuid() != null)
                .collect(Collectors.toMap(
                    portal -> portal.getPublishInfo().getServerlessWebappUuid(),
                    Portal::getName
                ));

            // An early return here skips recording the run latency.
            if (portalIdsToNames.keySet().isEmpty()) {
                LOG.info("Skipping getting portals golden signal metrics due to lack of previously published portals");
                return;
            }

            List<PortalMetrics> metricsForAllPortals = portalsGoldenSignalMetricsService.getGoldenSignalMetrics(
                metricsIntervalStartTime,
                metricsIntervalEndTime
            );
            logPortalMetrics(metricsForAllPortals, portalIdsToNames, metricsIntervalStartTime, metricsIntervalEndTime);
            // Latency covers the portal lookup, the fetch with its retries, and all file writes.
            loggingPrometheusMetrics.recordGetAndLogMetricsLatency(System.currentTimeMillis() - startTimeOfLoggingRunnable);
        };
    }

    private void logPortalMetrics(
            List<PortalMetrics> metricsForAllPortals,
            Map<String, String> portalIdsToNames,
            int startTime,
            int endTime
    ) {
        // Metrics for IDs not in this set, such as unpublished or unknown portals, are ignored.
        Set<String> portalIds = new HashSet<>(portalIdsToNames.keySet());
        for (PortalMetrics metricsForOnePortal : metricsForAllPortals) {
            String portalId = metricsForOnePortal.getPortalId();
            if (portalIds.contains(portalId)) {
                // The encoded name becomes part of the CSV file path.
                String encodedPortalName = PortalUtils.encodeName(portalIdsToNames.get(portalId));
                logMetricsForOnePortal(metricsForOnePortal, encodedPortalName, startTime, endTime);
            }
        }
    }

    private void logMetricsForOnePortal(PortalMetrics metricsForOnePortal, String portalName, int startTime, int endTime) {
        // A TreeMap keeps the CSV rows in ascending timestamp order
        Map<Integer, Map<String, String>> timestampToMetricsMap = new TreeMap<>();
        insertMetricsIntoMap(timestampToMetricsMap, metricsForOnePortal.getPortalEvaluationRequests(), "portal:appian_portal_evaluation_requests:increase5m");
        insertMetricsIntoMap(timestampToMetricsMap, metricsForOnePortal.getPortalEvaluationErrors(), "portal:appian_portal_evaluation_errors:increase5m");
        insertMetricsIntoMap(timestampToMetricsMap, metricsForOnePortal.getPortalEvaluationLatency50quantile(), "portal:appian_portal_evaluation_latency_seconds_bucket:50quantile");
        insertMetricsIntoMap(timestampToMetricsMap, metricsForOnePortal.getPortalEvaluationLatency90quantile(), "portal:appian_portal_evaluation_latency_seconds_bucket:90quantile");
        insertMetricsIntoMap(timestampToMetricsMap, metricsForOnePortal.getPortalEvaluationLatency99quantile(), "portal:appian_portal_evaluation_latency_seconds_bucket:99quantile");

        for (Map.Entry<Integer, Map<String, String>> entry: timestampToMetricsMap.entrySet()) {
            int timestamp = entry.getKey();
            // Multiplying by the long 1000L keeps the millisecond value from overflowing int.
            long timestampInMs = timestamp * 1000L;
            // The window is half-open, [start, end). Rows where both counts are "0" or absent are
            // dropped. Because counts are truncated first, requests 0.7 and no errors gives "0"
            // and "0", so the row is skipped, while requests "0" with errors "1" is logged.
            if (
                    timestamp >= startTime &&
                    timestamp < endTime &&
                    !(entry.getValue().getOrDefault("portal:appian_portal_evaluation_requests:increase5m", "0").equals("0") &&
                            entry.getValue().getOrDefault("portal:appian_portal_evaluation_errors:increase5m", "0").equals("0"))
            ) {
                // Rows are visited in ascending order, so the file is reopened only when the day
                // changes or a new portal begins.
                updateAppenderFileNameIfNecessary(portalName, timestampInMs);
                // The list is passed as the log message object, and the appender's CSV layout
                // renders it as one row.
                logger.info(getLogLine(timestampInMs, entry.getValue()));
            }
        }
    }

    /**
     * Column order must match PortalsGoldenSignalMetricsLayout's column names; a metric missing at
     * this timestamp becomes an empty cell.
     */
    private List<String> getLogLine(long timestampInMs, Map<String, String> metricsAtThatTimestamp) {
        return Lists.newArrayList(
            RollingUtils.getFormattedDate(FORMATTER_FOR_LOGS, timestampInMs),
            metricsAtThatTimestamp.getOrDefault("portal:appian_portal_evaluation_requests:increase5m", ""),
            metricsAtThatTimestamp.getOrDefault("portal:appian_portal_evaluation_errors:increase5m", ""),
            metricsAtThatTimestamp.getOrDefault("portal:appian_portal_evaluation_latency_seconds_bucket:50quantile", ""),
            metricsAtThatTimestamp.getOrDefault("portal:appian_portal_evaluation_latency_seconds_bucket:90quantile", ""),
            metricsAtThatTimestamp.getOrDefault("portal:appian_portal_evaluation_latency_seconds_bucket:99quantile", "")
        );
    }

    private void insertMetricsIntoMap(
            Map<Integer, Map<String, String>> timestampToMetricsMap,
            List<PortalMetricDataPoint> portalMetricDataPoints,
            String key
    ) {
        // A null list is treated as no data, so that metric's column stays empty.
        if (portalMetricDataPoints == null) return;
        for (PortalMetricDataPoint dataPoint : portalMetricDataPoints) {
            int timestamp = dataPoint.getTimestamp();
            // Even a NaN point creates the timestamp row, but the row gets no value for this key
            // and that cell renders empty.
            timestampToMetricsMap.putIfAbsent(timestamp, new HashMap<>());
            double value = dataPoint.getValue();
            if (!Double.isNaN(value)) {
                // A second point with the same timestamp and key overwrites the first.
                timestampToMetricsMap.get(timestamp).put(
                    key,
                    METRICS_TO_DISPLAY_AS_WHOLE_NUMBERS.contains(key)
                            ? Integer.toString((int) value)
                            // Round to 4 decimal places. Ex. 1.23456 will become 1.2346.
                            : DECIMAL_FORMAT.format(value)
                );
            }
        }
    }

    /**
     * Example filepath: "&lt;perf logs dir&gt;/portals/portal_summary_&lt;portal name&gt;_&lt;yyyy-MM-dd&gt;.csv"
     */
    private void updateAppenderFileNameIfNecessary(String portalName, long unixTimestampInMs) {
        // Requires the logger to carry an appender registered under FILE_APPENDER_KEY, as the
        // static block sets up for PORTALS_METRICS_LOG.
        AppianFileAppender appender = (AppianFileAppender) logger.getAppender(FILE_APPENDER_KEY);
        String currentFileName = appender.getFile();
        String dateSuffix = RollingUtils.getFormattedDate(FORMATTER_FOR_FILENAMES, unixTimestampInMs);
        String nextFileName = String.format("%s/portals/portal_summary_%s_%s.csv", suiteConfiguration.getAePerfLogs(), portalName, dateSuffix);
        // The comparison avoids reopening the file for each row when the portal and day are
        // unchanged.
        if (!nextFileName.equals(currentFileName)) {
            appender.setFile(nextFileName);
            // The new file path takes effect only after activateOptions.
            appender.activateOptions();
        }
    }

    @Override
    protected boolean isLoggingEnabled() {
        // Runs are skipped when the logger's INFO level is disabled.
        return logger.isInfoEnabled();
    }

    @Override
    protected long getLogPeriodMs() {
        return monitoringConfiguration.getPortalsGoldenSignalMetricsPeriodMs();
    }

    /**
     * Supplies the CSV header columns for the metrics files; their order mirrors the values built
     * in getLogLine.
     */
    public static class PortalsGoldenSignalMetricsLayout extends CsvLayout {
        private static final List<String> columnNames = Lists.newArrayList(
            "Timestamp",
            "Request Count",
            "Error Count",
            "Median Latency",
            "90th Percentile Latency",
            "99th Percentile Latency"
        );

        public PortalsGoldenSignalMetricsLayout() {
            super(columnNames, CsvHeaderLayout.TimestampFormat.NONE);
        }
    }
}
