/*
 * Combines several precedent-based portal calculators into one calculator. For a portal it fetches
 * the interface and precedent map once, keyed by the portal UUID, and passes that same map to
 * every child calculator. It then flattens their results into one summary. Keys are concatenated
 * across children, and the version is the sum of the child versions.
 */
package com.torneno.portaldesigner.guidance;

import com.torneno.core.type.CoreTypeLong;
import com.torneno.designguidance.evaluation.DesignGuidanceCalculator;
import com.torneno.designguidance.evaluation.DesignGuidanceResult;
import com.torneno.designguidance.evaluation.DesignGuidanceResultBuilder;
import com.torneno.designguidance.evaluation.DesignGuidanceResultSummary;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalInterfaceAndPrecedentsFromIAFetcher;
import com.torneno.portal.persistence.PrecedentInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Composite Portal Design Guidance Calculator for Precedent based processing. This class fetches
 * the precedents of the portal once and passes them to the individual calculators.
 */
public class CompositePortalPrecedentBasedDesignGuidanceCalculator implements DesignGuidanceCalculator<Portal> {

  private static final Long PORTAL_DESIGN_GUIDANCE_VERSION = 1L;

  /**
   * The list order decides the order of both the combined results and the combined keys.
   */
  private final List<PortalPrecedentBasedDesignGuidanceCalculator> portalPrecedentBasedDesignGuidanceCalculators;
  public final PortalInterfaceAndPrecedentsFromIAFetcher portalInterfaceAndPrecedentsFromIAFetcher;

  public CompositePortalPrecedentBasedDesignGuidanceCalculator(
      List<PortalPrecedentBasedDesignGuidanceCalculator> portalPrecedentBasedDesignGuidanceCalculators,
      PortalInterfaceAndPrecedentsFromIAFetcher portalInterfaceAndPrecedentsFromIAFetcher
  ) {
    this.portalPrecedentBasedDesignGuidanceCalculators = portalPrecedentBasedDesignGuidanceCalculators;
    this.portalInterfaceAndPrecedentsFromIAFetcher = portalInterfaceAndPrecedentsFromIAFetcher;
  }

  @Override
  public DesignGuidanceResultSummary getDesignGuidance(Portal portal) {
    // A single fetch serves every child calculator, so adding a calculator does not add another
    // lookup.
    final Map<TypedUuid, PrecedentInfo> precedents =
        portalInterfaceAndPrecedentsFromIAFetcher.getInterfaceAndPrecedentsFromIAGivenPortalUuid(portal.getUuid());

    // Each child returns a collection of results, and these are flattened in list order into one
    // list.
    List<DesignGuidanceResult> designGuidanceResults = portalPrecedentBasedDesignGuidanceCalculators.stream()
        .map(portalPrecedentBasedDesignGuidanceCalculator -> portalPrecedentBasedDesignGuidanceCalculator
            .getDesignGuidanceResults(portal, precedents))
        .flatMap(Collection::stream)
        .collect(Collectors.toList());

    // When no child produced a result, the summary is built from the builder's empty result
    // instead of an empty list.
    if (designGuidanceResults.isEmpty()) {
      return DesignGuidanceResultSummary.buildSummary(DesignGuidanceResultBuilder.emptyDesignGuidanceResult());
    }
    return DesignGuidanceResultSummary.buildSummary(designGuidanceResults);
  }

  @Override
  public List<String> getKeys() {
    // Child keys are concatenated into a list, so a key reported by two children appears twice.
    return portalPrecedentBasedDesignGuidanceCalculators.stream()
        .map(PortalPrecedentBasedDesignGuidanceCalculator::getKeys)
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
  }

  @Override
  public Long getVersion() {
    // With child versions 1 and 2 the composite reports 3, so bumping any child version changes
    // this value, and an empty list gives 0.
    return portalPrecedentBasedDesignGuidanceCalculators.stream()
        .mapToLong(PortalPrecedentBasedDesignGuidanceCalculator::getVersion)
        .sum();
  }

  @Override
  public Long getType() {
    // Marks this calculator as applying to the portal type.
    return CoreTypeLong.PORTAL;
  }
}
