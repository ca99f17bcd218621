/*
 * Tests the portal monitoring logs: the periodic CSV of portal counts, per-portal golden-signal
 * CSVs built from the administration service's metric data points, the layout of a counts row, and
 * the retries of the golden-signal metrics service. Prometheus samples in the default registry
 * accumulate across tests, so the tests read a value before a run and expect a delta afterwards.
 * The golden-signal scheduler is built directly with a fixed clock, and its logging runnable is
 * run synchronously, once per call.
 */
package com.torneno.portaldesigner.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.common.monitoring.MonitoringConfiguration;
import com.torneno.portal.monitoring.PortalsStats;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalStatus;
import com.torneno.portaldesigner.HostContext;
import com.torneno.portaldesigner.util.PortalUtils;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.publicportal.service.data.PortalMetricDataPoint;
import com.torneno.publicportal.service.data.PortalMetrics;
import com.torneno.suite.SuiteConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.prometheus.client.CollectorRegistry;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

class MonitoringLogsTest {

  private static Portal portal(String name, boolean pwa) {
    Portal portal = new Portal();
    portal.setName(name);
    portal.setPwaEnabled(pwa);
    return portal;
  }

  /**
   * Treats a metric that has not been registered yet as 0, so the before-and-after deltas also
   * work on the first run.
   */
  private static double sample(String name) {
    Double value = CollectorRegistry.defaultRegistry.getSampleValue(name);
    return value == null ? 0 : value;
  }

  @Test
  void portalsMetricsLogWritesARowOfTheStoredPortalsEachPeriod() throws Exception {
    // Only rows stamped at or after this moment, in milliseconds, count. Rows left in the file by
    // earlier runs therefore cannot satisfy the test.
    long start = System.currentTimeMillis();
    HostContext.bean(PortalService.class).put(portal("Metrics portal", true));
    Path file = Path.of(HostContext.bean(SuiteConfiguration.class).getAePerfLogs(), "portals_metrics.csv");
    // Takes the first header line as a list of column names, so the PWA count can be found by name
    // instead of by position.
    List<String> header = new PortalsMetrics.Layout().getHeader().lines().map(l -> Arrays.asList(l.split(",")))
        .findFirst().orElseThrow();
    int pwaColumn = header.indexOf("Portals configured as PWA");

    List<String> row = null;
    // The file is written by a periodic job, not by this test, so it polls up to 100 times with
    // 100 ms sleeps, about 10 seconds, until a matching row appears.
    for (int i = 0; i < 100 && row == null; i++) {
      Thread.sleep(100);
      if (Files.exists(file)) {
        List<String> lines = Files.readAllLines(file);
        // The first line must be exactly the header each time the file is read.
        assertEquals(String.join(",", header), lines.get(0));
        // Skips the header and picks the first row whose timestamp is at least start and whose PWA
        // column counts at least the one PWA portal stored above.
        row = lines.stream().filter(l -> !l.equals(lines.get(0))).map(l -> Arrays.asList(l.split(",")))
            .filter(cells -> Long.parseLong(cells.get(0)) >= start && Long.parseLong(cells.get(pwaColumn)) >= 1).findFirst().orElse(null);
      }
    }
    assertTrue(row != null, "a row counting the PWA portal");
    assertEquals(header.size(), row.size());
  }

  /**
   * Stores a portal marked PUBLISH_REQUEST_SENT under the webapp id and adds a REQUESTS point of 5
   * at each timestamp. It returns that portal's summary path, portals/portal_summary_<encoded
   * name>_<date>.csv, after deleting the file so that only this run's rows are read back.
   */
  private static Path publishedWithRequests(String name, String webapp, String date, int... timestamps) throws Exception {
    Portal published = portal(name, false);
    published.getPublishInfo().setStatus(PortalStatus.PUBLISH_REQUEST_SENT);
    published.getPublishInfo().setServerlessWebappUuid(webapp);
    HostContext.bean(PortalService.class).put(published);
    for (int timestamp : timestamps) {
      HostContext.bean(PortalAdministrationService.class).addMetricDataPoint(webapp, PortalMetrics.REQUESTS,
          new PortalMetricDataPoint(timestamp, 5));
    }
    Path file = Path.of(HostContext.bean(SuiteConfiguration.class).getAePerfLogs(), "portals",
        "portal_summary_" + PortalUtils.encodeName(name) + "_" + date + ".csv");
    Files.deleteIfExists(file);
    return file;
  }

  /** One run of the golden-signal log at the given time, as the scheduler made at the given time runs it. */
  private static void logGoldenSignals(int now, int madeAt) {
    // Injects a clock that always returns now, and also passes madeAt, the time the scheduler was
    // made.
    new PortalsGoldenSignalMetricsLogScheduler(() -> now, HostContext.bean(SuiteConfiguration.class),
        HostContext.bean(MonitoringConfiguration.class), HostContext.bean(PortalsGoldenSignalLoggingPrometheusMetrics.class),
        HostContext.bean(PortalsGoldenSignalMetricsService.class), HostContext.bean(PortalService.class),
        Logger.getLogger("portal-gs-metrics-logger"), madeAt).getLoggingRunnable().run();
  }

  @Test
  void goldenSignalLogWritesOneRowPerDataPointOfEachPublishedPortalUnderOneHeader() throws Exception {
    PortalAdministrationService pas = HostContext.bean(PortalAdministrationService.class);
    // With now = 2,000,000,000 epoch seconds, point = 1,999,998,000 and later = 1,999,999,500.
    // Both files are named with point's UTC date, and both runs are expected to write to them.
    int now = 2_000_000_000;
    int point = now - 2000;
    int later = now - 500;
    DateTimeFormatter dateTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    String date = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC).format(Instant.ofEpochSecond(point));
    // The first portal gets only the later REQUESTS point here; its full set of signals at point
    // is added below. The other portal gets REQUESTS of 5 at both point and later.
    Path file = publishedWithRequests("Sales & Service", "webapp-gs", date, later);
    Path other = publishedWithRequests("Other portal", "webapp-gs-other", date, point, later);
    pas.addMetricDataPoint("webapp-gs", PortalMetrics.REQUESTS, new PortalMetricDataPoint(point, 7.9));
    pas.addMetricDataPoint("webapp-gs", PortalMetrics.ERRORS, new PortalMetricDataPoint(point, 1));
    pas.addMetricDataPoint("webapp-gs", PortalMetrics.LATENCY_50, new PortalMetricDataPoint(point, 0.123456));
    pas.addMetricDataPoint("webapp-gs", PortalMetrics.LATENCY_90, new PortalMetricDataPoint(point, 2));
    pas.addMetricDataPoint("webapp-gs", PortalMetrics.LATENCY_99, new PortalMetricDataPoint(point, 3));
    double latencyCount = sample("appian_portals_golden_signal_logging_get_and_log_metrics_latency_seconds_count");
    double attemptsCount = sample("appian_portals_golden_signal_logging_get_metrics_num_attempts_per_cycle_count");

    // First run at now: each Prometheus count rises by exactly one per run.
    logGoldenSignals(now, now - 5000);
    assertEquals(latencyCount + 1, sample("appian_portals_golden_signal_logging_get_and_log_metrics_latency_seconds_count"));
    assertEquals(attemptsCount + 1, sample("appian_portals_golden_signal_logging_get_metrics_num_attempts_per_cycle_count"));
    // The next run logs the later points, switching the log back to each portal's file.
    logGoldenSignals(now + 1000, now - 900);

    String header = "Timestamp,Request Count,Error Count,Median Latency,90th Percentile Latency,99th Percentile Latency";
    // A point with only a request count leaves the error and latency columns empty.
    String laterRow = dateTime.format(Instant.ofEpochSecond(later)) + ",5,,,,";
    // The header appears once even though two runs wrote to the file. The request count 7.9 is
    // written as 7 (truncated, not rounded), the median latency 0.123456 as 0.1235, and whole
    // latencies 2 and 3 as 2.0 and 3.0.
    assertEquals(List.of(header, dateTime.format(Instant.ofEpochSecond(point)) + ",7,1,0.1235,2.0,3.0", laterRow),
        Files.readAllLines(file));
    assertEquals(List.of(header, dateTime.format(Instant.ofEpochSecond(point)) + ",5,,,,", laterRow),
        Files.readAllLines(other));
  }

  @Test
  void csvRowHasTheHeaderColumnsInTheirOrder() {
    // Two portals, one with PWA and navigation and one with neither, give counts of 2, 1, 1 and 2
    // for the checked columns.
    Portal pwa = portal("a", true);
    pwa.setShowNavigation(true);
    List<Object> row = PortalsMetrics.getStatsAsList(new PortalsStats(List.of(pwa, portal("b", false))));
    List<String> header = Arrays.asList(new PortalsMetrics.Layout().getHeader().trim().split(","));

    // The row is one cell shorter than the header because the header's first column is not part of
    // getStatsAsList. Every column index is therefore shifted down by one.
    assertEquals(header.size(), row.size() + 1);
    assertEquals(2L, row.get(header.indexOf("Number of Portals") - 1));
    assertEquals(1L, row.get(header.indexOf("Portals configured as PWA") - 1));
    assertEquals(1L, row.get(header.indexOf("Number of portals with header bar") - 1));
    assertEquals(2L, row.get(header.indexOf("Number of Portals with 0 Page Groups") - 1));
  }

  @Test
  void goldenSignalServiceRetriesAndKeepsTheMostCompleteResult() {
    // The first answer lacks two metrics and the second lacks one. The third call throws, so the
    // service must retry until that failure.
    PortalMetrics missingTwo = new PortalMetrics("p", Map.of(), List.of(PortalMetrics.REQUESTS, PortalMetrics.ERRORS));
    PortalMetrics missingOne = new PortalMetrics("p", Map.of(), List.of(PortalMetrics.REQUESTS));
    List<Object> answers = new ArrayList<>(List.of(List.of(missingTwo), List.of(missingOne), new IllegalStateException()));
    PortalAdministrationService flaky = new PortalAdministrationService() {
      @Override
      @SuppressWarnings("unchecked")
      public List<PortalMetrics> getMetrics(List<String> names, int start, int end) {
        // Consumes the answers in order, so an empty list afterwards proves exactly three calls
        // were made.
        Object answer = answers.remove(0);
        if (answer instanceof RuntimeException) {
          throw (RuntimeException) answer;
        }
        return (List<PortalMetrics>) answer;
      }
    };
    double exceeded = sample("appian_portals_golden_signal_logging_get_metrics_max_retry_attempts_exceeded_total");

    // Expects the instance missing the fewest metrics (missingOne), not the last answer. Running
    // out of attempts raises the max-retry-exceeded counter by one.
    List<PortalMetrics> result = new PortalsGoldenSignalMetricsService(flaky,
        HostContext.bean(PortalsGoldenSignalLoggingPrometheusMetrics.class)).getGoldenSignalMetrics(0, 10);

    assertSame(missingOne, result.get(0));
    assertTrue(answers.isEmpty());
    assertEquals(exceeded + 1, sample("appian_portals_golden_signal_logging_get_metrics_max_retry_attempts_exceeded_total"));
  }
}
