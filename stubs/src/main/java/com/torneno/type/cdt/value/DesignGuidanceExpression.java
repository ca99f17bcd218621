// Stand-in for the platform's expression design guidance CDT: a recommendation found in an expression,
// with its key, severity and the uuid of the object reference it is about.
package com.torneno.type.cdt.value;

import com.torneno.designguidance.entities.RecommendationSeverity;

public class DesignGuidanceExpression {
  private final String key;
  private final RecommendationSeverity recommendationSeverity;
  private final String objectUuid;

  public DesignGuidanceExpression(String key, RecommendationSeverity recommendationSeverity, String objectUuid) {
    this.key = key;
    this.recommendationSeverity = recommendationSeverity;
    this.objectUuid = objectUuid;
  }

  public String getKey() {
    return key;
  }

  public RecommendationSeverity getRecommendationSeverity() {
    return recommendationSeverity;
  }

  public String getObjectUuid() {
    return objectUuid;
  }
}
