/*
 * Defines the portal design object's publish, unpublish and deployment metrics as static
 * Prometheus collectors, registered in the default registry when the class initializes, and hands
 * them out through instance getters. Because the collectors are static, every instance shares them
 * and registration happens once per class loader. Two helpers support callers that record these
 * metrics. One times an operation into an AtomicLong while still returning its value or rethrowing
 * its exception. The other turns deployment timestamps into the ratio observed by the penalty
 * histogram.
 */
package com.torneno.portaldesigner.monitoring;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

public class PortalPrometheusMetrics {

    private static final String APPIAN_NAMESPACE = "appian";
    private static final String PORTAL_DESIGN_OBJECT_SUBSYSTEM = "portal_design_object";
    /**
     * Bucket bounds in seconds. Publish reactions use the slower set and unpublish reactions the
     * faster set, while whole deployment publishes use bounds up to 600.
     */
    private static final double[] FAST_BUCKETS = {0.05, 0.1, 0.5, 1, 5};
    private static final double[] SLOW_BUCKETS = {0.5, 1, 5, 10, 50};
    private static final double[] PUBLISH_BUCKETS = {20, 60, 120, 300, 600};
    /**
     * Unitless bounds for the deployment penalty ratio. A result of 0 from the penalty helper
     * lands in the lowest bucket along with anything up to 1.
     */
    private static final double[] PENALTY_BUCKETS = {1, 1.5, 2, 5, 10, 20};

    private static final Histogram publishReactionDurationInSecondsHistogram = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(PORTAL_DESIGN_OBJECT_SUBSYSTEM)
            .name("publish_reaction_duration_seconds")
            .help("Publish Reaction Time in Seconds")
            .buckets(SLOW_BUCKETS)
            .register();

    private static final Histogram nonPasPublishReactionDurationInSecondsHistogram = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(PORTAL_DESIGN_OBJECT_SUBSYSTEM)
            .name("non_pas_publish_reaction_duration_seconds")
            .help("Publish Reaction Time in Seconds, Minus the PAS Call")
            .buckets(SLOW_BUCKETS)
            .register();

    private static final Histogram unpublishReactionDurationInSecondsHistogram = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(PORTAL_DESIGN_OBJECT_SUBSYSTEM)
            .name("unpublish_reaction_duration_seconds")
            .help("Unpublish Reaction Time in Seconds")
            .buckets(FAST_BUCKETS)
            .register();

    private static final Histogram nonPasUnpublishReactionDurationInSecondsHistogram = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(PORTAL_DESIGN_OBJECT_SUBSYSTEM)
            .name("non_pas_unpublish_reaction_duration_seconds")
            .help("Unpublish Reaction Time in Seconds, Minus the PAS Call")
            .buckets(FAST_BUCKETS)
            .register();

    private static final Histogram deploymentPublishDurationInSecondsHistogram = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(PORTAL_DESIGN_OBJECT_SUBSYSTEM)
            .name("deployment_publish_duration_seconds")
            .help("Time Needed to Publish Portals During a Deployment in Seconds")
            .buckets(PUBLISH_BUCKETS)
            .register();

    private static final Histogram deploymentPublishPenaltyFactorHistogram = Histogram.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(PORTAL_DESIGN_OBJECT_SUBSYSTEM)
            .name("deployment_publish_penalty_factor")
            .help("Deployment Latency Multiplier Due To Portals")
            .buckets(PENALTY_BUCKETS)
            .register();

    private static final Counter deploymentPasErrorCounter = Counter.build()
            .namespace(APPIAN_NAMESPACE)
            .subsystem(PORTAL_DESIGN_OBJECT_SUBSYSTEM)
            .name("deployment_pas_error_count")
            .help("Number of PAS Errors During Deployment Publish/Unpublish"
                    + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, PORTAL_DESIGN_OBJECT_SUBSYSTEM, "deployment_pas_error_count"))
            .register();

    public Histogram getPublishReactionDurationInSecondsHistogram() {
        return publishReactionDurationInSecondsHistogram;
    }

    public Histogram getNonPasPublishReactionDurationInSecondsHistogram() {
        return nonPasPublishReactionDurationInSecondsHistogram;
    }

    public Histogram getUnpublishReactionDurationInSecondsHistogram() {
        return unpublishReactionDurationInSecondsHistogram;
    }

    public Histogram getNonPasUnpublishReactionDurationInSecondsHistogram() {
        return nonPasUnpublishReactionDurationInSecondsHistogram;
    }

    public Histogram getDeploymentPublishDurationInSecondsHistogram() {
        return deploymentPublishDurationInSecondsHistogram;
    }

    public Histogram getDeploymentPublishPenaltyFactorHistogram() {
        return deploymentPublishPenaltyFactorHistogram;
    }

    public Counter getDeploymentPasFailureCounter() {
        return deploymentPasErrorCounter;
    }

    /**
     * The elapsed time is written in finally, so it is recorded whether the supplier returns or
     * throws, and any exception still propagates to the caller. Passing null skips the
     * measurement, but the operation still runs. Times come from the wall clock in milliseconds.
     */
    public <V> V measureElapsedMillisAndReturnValue(final AtomicLong outputElapsedMillis, final Supplier<V> operation) {
        final long startMillis = System.currentTimeMillis();

        //must be in a try-block to fetch the record even if the supplier itself throws an exception.
        //
        //let the caller catch/subsequently-handle any exception thrown by the supplier
        try {
            return operation.get();
        } finally {
            if (outputElapsedMillis != null) {
                final long stopMillis = System.currentTimeMillis();
                outputElapsedMillis.set(stopMillis - startMillis);
            }
        }
    }

    /**
     * Returns total deployment time divided by the time spent before publishing, and it uses the
     * current time as the end of publishing, so call it just after publishing completes. Example:
     * a deployment that starts at 0, publishing at 4000 and a current time of 10000 give (4000 +
     * 6000) / 4000 = 2.5. If either span is zero or negative the result is 0, which also avoids
     * dividing by zero.
     */
    public double computePortalDeploymentPenalty(final long deploymentStartMillis, final long publishStartMillis) {
        final long millisForNonPublishPartOfDeployment = publishStartMillis - deploymentStartMillis;
        final long millisToCompletePublishOperations = System.currentTimeMillis() - publishStartMillis;

        return (millisForNonPublishPartOfDeployment > 0 && millisToCompletePublishOperations > 0)
               ? ((double) millisForNonPublishPartOfDeployment + millisToCompletePublishOperations) / millisForNonPublishPartOfDeployment
               : 0;
    }
}
