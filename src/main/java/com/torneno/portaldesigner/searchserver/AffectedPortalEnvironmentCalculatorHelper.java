/*
 * Decides whether one design object's content affects the Portals environment. When a feature
 * toggle is on and the content has a UUID, it pairs that UUID with the caller's IaType and asks
 * the affected-portals search service for matching records. It returns a singleton PORTALS set
 * when any record comes back, and an empty EnumSet otherwise.
 */
package com.torneno.portaldesigner.searchserver;

import com.torneno.content.ContentData;
import com.torneno.designguidance.DesignGuidanceEnvironment;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.suiteapi.rules.FreeformRule;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Helper for calculating whether the given object is affected in the Portals environment
 */
public final class AffectedPortalEnvironmentCalculatorHelper {

  private AffectedPortalEnvironmentCalculatorHelper() {
  }

  public static Set<DesignGuidanceEnvironment> getAffectedEnvironments(FeatureToggleClient featureToggleClient,
      AffectedPortalsSearchService affectedPortalsSearchService, ContentData contentData, IaType iaType) {
    // The toggle is checked first, so the search service is never called while it is off. A null
    // contentData or null content takes the else branch and yields an empty set instead of
    // throwing.
    if (featureToggleClient.isFeatureEnabled("ae.portals-foundations.unsupported-portal-function")
        && contentData != null && contentData.getContent() != null) {
      // Check if any portal references the given object
      FreeformRule content = (FreeformRule) contentData.getContent();
      // Without a UUID no composite id can be built, so the search is skipped.
      if (content.getUuid() == null) {
        return EnumSet.noneOf(DesignGuidanceEnvironment.class);
      }
      TypedUuid contentUuid = new TypedUuid(iaType, content.getUuid());
      // The query holds exactly one typed UUID. Any non-empty result counts as affected, whatever
      // portal UUIDs it lists.
      boolean shouldCalculateForPortals = !affectedPortalsSearchService.getAffectedPortalsByDesignObjects(
          Collections.singleton(contentUuid)).isEmpty();
      return shouldCalculateForPortals ? Collections.singleton(DesignGuidanceEnvironment.PORTALS)
          : EnumSet.noneOf(DesignGuidanceEnvironment.class);
    } else {
      return EnumSet.noneOf(DesignGuidanceEnvironment.class);
    }
  }

}
