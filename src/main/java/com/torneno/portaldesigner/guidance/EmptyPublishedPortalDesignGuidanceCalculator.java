/*
 * Flags a portal that is set to publish but has no pages with one HIGH-severity missing-page
 * result. In every other case it returns the builder's empty result.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.core.type.CoreTypeLong;
import com.torneno.designguidance.entities.RecommendationSeverity;
import com.torneno.designguidance.evaluation.DesignGuidanceCalculator;
import com.torneno.designguidance.evaluation.DesignGuidanceResult;
import com.torneno.designguidance.evaluation.DesignGuidanceResultBuilder;
import com.torneno.designguidance.evaluation.DesignGuidanceResultSummary;
import com.torneno.portal.persistence.Portal;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

public class EmptyPublishedPortalDesignGuidanceCalculator implements DesignGuidanceCalculator<Portal> {
  /**
   * The same key is used in the result and reported by getKeys, so the two stay in step.
   */
  public static final String MISSING_PAGE_KEY = "sysrule.designGuidance.portal.missingPage";
  private static final Long PORTAL_DESIGN_GUIDANCE_VERSION = 1L;

  @Override
  public DesignGuidanceResultSummary getDesignGuidance(Portal portal) {
    // Both conditions must hold: a portal not marked for publishing passes even with zero pages,
    // and a publishing portal passes once it has at least one page.
    if (portal.getShouldPublish() && portal.getPages().isEmpty()) {
      // The list holds a single result with hasGuidance set, which carries the key and the
      // severity into the summary.
      List<DesignGuidanceResult> results = Collections.singletonList(
          DesignGuidanceResultBuilder.builder()
              .setHasGuidance(true)
              .setKey(MISSING_PAGE_KEY)
              .setRecommendationSeverity(RecommendationSeverity.HIGH)
              .build()
      );

      return DesignGuidanceResultSummary.buildSummary(results);
    }
    // Any portal that is not an empty published portal ends up here with no guidance.
    return DesignGuidanceResultSummary.buildSummary(DesignGuidanceResultBuilder.emptyDesignGuidanceResult());
  }

  @Override
  public Long getVersion() {
    return PORTAL_DESIGN_GUIDANCE_VERSION;
  }

  @Override
  public List<String> getKeys() {
    return ImmutableList.of(MISSING_PAGE_KEY);
  }

  @Override
  public Long getType() {
    return CoreTypeLong.PORTAL;
  }
}
