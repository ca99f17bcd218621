/*
 * Adapts portals to the shared design-guidance persister by telling it how to read a portal's type
 * id, UUID, id and role map. Every portal is accepted for processing. The persister claims a type
 * only when that type equals the portal type constant.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.core.type.CoreTypeLong;
import com.torneno.designguidance.evaluation.DesignGuidanceEvaluator;
import com.torneno.designguidance.persistence.AbstractDesignGuidancePersister;
import com.torneno.designguidance.persistence.DesignGuidanceObjectInfoHelperService;
import com.torneno.designguidance.persistence.DesignGuidancePersistenceHelper;
import com.torneno.designguidance.services.DesignGuidanceService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.portal.persistence.Portal;

public class DesignGuidancePortalPersister extends AbstractDesignGuidancePersister<Portal> {

  private final transient FeatureToggleClient featureToggleClient;

  public DesignGuidancePortalPersister(
      DesignGuidanceService designGuidanceService,
      DesignGuidancePersistenceHelper designGuidancePersistenceHelper,
      DesignGuidanceEvaluator designGuidanceEvaluator,
      DesignGuidanceObjectInfoHelperService designGuidanceObjectInfoHelperService,
      FeatureToggleClient featureToggleClient) {
    // The four shared services go to the superclass, and the feature toggle client is kept in a
    // transient field.
    super(designGuidanceService, designGuidancePersistenceHelper, designGuidanceEvaluator,designGuidanceObjectInfoHelperService);
    this.featureToggleClient = featureToggleClient;
  }

  @Override
  public Long getTypeId(Portal value) {
    return CoreTypeLong.PORTAL;
  }

  @Override
  public String getUuid(Portal value) {
    return value.getUuid();
  }

  @Override
  public boolean shouldProcess(Portal value) {
    // No portal is filtered out here.
    return true;
  }

  @Override
  public Long getId(Portal value) {
    return value.getId();
  }

  @Override
  public Object getRoleMap(Portal value) {
    return value.getRoleMap();
  }

  @Override
  public boolean supports(Object o) {
    // Matches only when the given object equals the portal type constant, so any other type id, or
    // null, gives false.
    return CoreTypeLong.PORTAL.equals(o);
  }
}
