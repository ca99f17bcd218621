/*
 * Spring configuration that wires the portal designer's monitoring beans: two metric holder
 * objects, a golden-signal metrics service, and two log schedulers that receive those
 * collaborators through their constructors. Spring fills the constructor parameters from the
 * application context, which includes beans from the four imported configurations.
 */
package com.torneno.portaldesigner.monitoring;

import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.common.monitoring.MonitoringConfiguration;
import com.torneno.common.monitoring.MonitoringSharedSpringConfig;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalServiceSpringConfig;
import com.torneno.publicportal.PortalManagerSpringConfig;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.suite.SuiteConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ AppianSharedSpringConfig.class, PortalServiceSpringConfig.class, MonitoringSharedSpringConfig.class, PortalManagerSpringConfig.class })
public class PortalDesignerMonitoringSpringConfig {

    @Bean
    public PortalsMetricsLogScheduler portalsMetricsLogScheduler(MonitoringConfiguration monitoringConfiguration, PortalService portalService) {
        return new PortalsMetricsLogScheduler(monitoringConfiguration, portalService);
    }

    // Takes the same PortalsGoldenSignalLoggingPrometheusMetrics bean that is passed to the
    // service below, since beans are singleton-scoped by default. Spring therefore creates the
    // metrics and service beans before this scheduler.
    @Bean
    public PortalsGoldenSignalMetricsLogScheduler portalsGoldenSignalMetricsLogScheduler(
        SuiteConfiguration suiteConfiguration,
        MonitoringConfiguration monitoringConfiguration,
        PortalsGoldenSignalLoggingPrometheusMetrics portalsGoldenSignalLoggingPrometheusMetrics,
        PortalsGoldenSignalMetricsService portalsGoldenSignalMetricsService,
        PortalService portalService) {
        return new PortalsGoldenSignalMetricsLogScheduler(
            suiteConfiguration, monitoringConfiguration, portalsGoldenSignalLoggingPrometheusMetrics,
            portalsGoldenSignalMetricsService, portalService
        );
    }

    @Bean
    public PortalsGoldenSignalMetricsService portalsGoldenSignalMetricsService(
        PortalAdministrationService portalAdministrationService,
        PortalsGoldenSignalLoggingPrometheusMetrics portalsGoldenSignalLoggingPrometheusMetrics
    ) {
        return new PortalsGoldenSignalMetricsService(
            portalAdministrationService, portalsGoldenSignalLoggingPrometheusMetrics
        );
    }

    // Creating the instance initializes the class, which registers its static histograms and
    // counter with the default registry.
    @Bean
    public PortalPrometheusMetrics portalPrometheusMetrics() {
        return new PortalPrometheusMetrics();
    }

    // Its metrics are static fields, so every instance writes to the same registered series.
    // Exposing one bean gives every caller the same object.
    @Bean
    public PortalsGoldenSignalLoggingPrometheusMetrics portalsGoldenSignalLoggingPrometheusMetrics() {
        return new PortalsGoldenSignalLoggingPrometheusMetrics();
    }
}
