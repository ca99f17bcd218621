// Stand-in for the platform's design guidance summary: the results that give guidance, in order
// (results without guidance are left out).
package com.torneno.designguidance.evaluation;

import java.util.List;
import java.util.stream.Collectors;

public final class DesignGuidanceResultSummary {
  private final List<DesignGuidanceResult> results;

  private DesignGuidanceResultSummary(List<DesignGuidanceResult> results) {
    this.results = results.stream().filter(DesignGuidanceResult::hasGuidance).collect(Collectors.toUnmodifiableList());
  }

  public static DesignGuidanceResultSummary buildSummary(List<DesignGuidanceResult> results) {
    return new DesignGuidanceResultSummary(results);
  }

  public static DesignGuidanceResultSummary buildSummary(DesignGuidanceResult result) {
    return new DesignGuidanceResultSummary(List.of(result));
  }

  public List<DesignGuidanceResult> getResults() {
    return results;
  }
}
