package com.torneno.portaldesigner.searchserver;

import com.torneno.content.ContentData;
import com.torneno.designguidance.DesignGuidanceEnvironment;
import com.torneno.designguidance.environment.AffectedEnvironmentCalculator;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.index.IaType;

import java.util.Set;

/**
 * Calculate and determine whether the Expression Rule is affected in the Portals environment.
 */
public class AffectedPortalEnvironmentCalculatorForExpressionRules implements AffectedEnvironmentCalculator<ContentData> {

  private final AffectedPortalsSearchService affectedPortalsSearchService;
  private final FeatureToggleClient featureToggleClient;

  public AffectedPortalEnvironmentCalculatorForExpressionRules(
      AffectedPortalsSearchService affectedPortalsSearchService,
      FeatureToggleClient featureToggleClient) {
    this.affectedPortalsSearchService = affectedPortalsSearchService;
    this.featureToggleClient = featureToggleClient;
  }

  /**
   * Returns a set with PORTALS environment if portals FF is enabled and
   * there is a portal referencing the expression rule.
   */
  @Override
  public Set<DesignGuidanceEnvironment> getAffectedEnvironments(ContentData exprRuleContentData) {
    // Delegates with IaType.FREEFORM_RULE, which must match getTypeToCalculateFor, because the
    // helper builds the composite ID from this type. A mismatch would find no indexed entries.
    return AffectedPortalEnvironmentCalculatorHelper.getAffectedEnvironments(featureToggleClient,
        affectedPortalsSearchService, exprRuleContentData, IaType.FREEFORM_RULE);
  }

  /**
   * The type this calculator answers for. Keep it equal to the IaType passed to the helper above.
   */
  public IaType getTypeToCalculateFor() {
    return IaType.FREEFORM_RULE;
  }

}
