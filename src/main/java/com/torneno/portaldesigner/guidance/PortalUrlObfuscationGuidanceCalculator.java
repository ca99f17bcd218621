/*
 * Flags a portal on a non-production site while portals are not set to publish privately.
 * getDesignGuidance reads the site purpose from the deployment configuration and the
 * private-publishing flag from the portals configuration. It returns one guidance result only when
 * both checks fail; otherwise it returns an empty summary.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.core.type.CoreTypeLong;
import com.torneno.designguidance.evaluation.DesignGuidanceCalculator;
import com.torneno.designguidance.evaluation.DesignGuidanceResult;
import com.torneno.designguidance.evaluation.DesignGuidanceResultBuilder;
import com.torneno.designguidance.evaluation.DesignGuidanceResultSummary;
import com.torneno.portal.persistence.Portal;
import com.torneno.suite.DeploymentEnvironmentConfiguration;
import com.torneno.suite.cfg.PortalsConfiguration;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

public class PortalUrlObfuscationGuidanceCalculator implements DesignGuidanceCalculator<Portal> {

    private static final String MISSING_URL_OBFUSCATION_KEY = "sysrule.designGuidance.portal.missingUrlObfuscation";

    private final Long portalDesignGuidanceVersion = 1L;
    private final DeploymentEnvironmentConfiguration deploymentEnvironmentConfiguration;
    private final PortalsConfiguration portalsConfiguration;

    public PortalUrlObfuscationGuidanceCalculator(DeploymentEnvironmentConfiguration deploymentEnvironmentConfiguration,
                                                  PortalsConfiguration portalsConfiguration) {

        this.deploymentEnvironmentConfiguration = deploymentEnvironmentConfiguration;
        this.portalsConfiguration = portalsConfiguration;
    }

    @Override
    public DesignGuidanceResultSummary getDesignGuidance(Portal portal) {
        // Only a site purpose of PROD or CUSTOMER_PROD, as tested in isProduction, skips the check
        // whatever the publishing flag says. Any other purpose, including null, since the ==
        // comparisons then fail, goes on to the flag check.
        if (!isProduction()) {
            if (!portalsConfiguration.isPublishPrivate()) {
                // The single result sets only the key and the guidance flag, with no severity,
                // count or message parameters.
                List<DesignGuidanceResult> results = Collections.singletonList(DesignGuidanceResultBuilder.builder()
                        .setHasGuidance(true)
                        .setKey(MISSING_URL_OBFUSCATION_KEY)
                        .build());
                return DesignGuidanceResultSummary.buildSummary(results);
            }
        }

        return DesignGuidanceResultSummary.buildSummary(DesignGuidanceResultBuilder.emptyDesignGuidanceResult());
    }

    private boolean isProduction() {
        DeploymentEnvironmentConfiguration.SitePurpose sitePurpose = deploymentEnvironmentConfiguration.getSitePurpose();
        return sitePurpose == DeploymentEnvironmentConfiguration.SitePurpose.PROD ||
                sitePurpose == DeploymentEnvironmentConfiguration.SitePurpose.CUSTOMER_PROD;
    }

    public Long getVersion() {
        return portalDesignGuidanceVersion;
    }

    public List<String> getKeys() {
        return ImmutableList.of(
                MISSING_URL_OBFUSCATION_KEY
        );
    }

    public Long getType() {
        return CoreTypeLong.PORTAL;
    }
}
