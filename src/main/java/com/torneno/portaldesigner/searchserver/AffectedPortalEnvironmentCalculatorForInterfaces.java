package com.torneno.portaldesigner.searchserver;

import com.torneno.content.ContentData;
import com.torneno.designguidance.DesignGuidanceEnvironment;
import com.torneno.designguidance.environment.AffectedEnvironmentCalculator;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.index.IaType;

import java.util.Set;

/**
 * Calculate and determine whether the Interface is affected in the Portals environment.
 */
public class AffectedPortalEnvironmentCalculatorForInterfaces implements AffectedEnvironmentCalculator<ContentData> {

  private final AffectedPortalsSearchService affectedPortalsSearchService;
  private final FeatureToggleClient featureToggleClient;

  public AffectedPortalEnvironmentCalculatorForInterfaces(
      AffectedPortalsSearchService affectedPortalsSearchService,
      FeatureToggleClient featureToggleClient) {
    this.affectedPortalsSearchService = affectedPortalsSearchService;
    this.featureToggleClient = featureToggleClient;
  }

  /**
   * Returns a set with PORTALS environment if portals FF is enabled and
   * there is a portal referencing the interface.
   */
  @Override
  public Set<DesignGuidanceEnvironment> getAffectedEnvironments(ContentData interfaceContentData) {
    // Passes IaType.INTERFACE, which must match getTypeToCalculateFor. The helper builds the
    // composite ID from it, so another type would look up different index entries.
    return AffectedPortalEnvironmentCalculatorHelper.getAffectedEnvironments(featureToggleClient,
        affectedPortalsSearchService, interfaceContentData, IaType.INTERFACE);
  }

  /**
   * The type this calculator answers for. Keep it in step with the IaType used above.
   */
  public IaType getTypeToCalculateFor() {
    return IaType.INTERFACE;
  }

}
