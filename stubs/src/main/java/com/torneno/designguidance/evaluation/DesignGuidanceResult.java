// Stand-in for the platform's design guidance result: one recommendation (key, severity, how many
// instances, message parameters, details), or no guidance.
package com.torneno.designguidance.evaluation;

import com.torneno.core.expr.portable.Value;
import com.torneno.designguidance.entities.RecommendationSeverity;

public final class DesignGuidanceResult {
  private final boolean hasGuidance;
  private final String key;
  private final RecommendationSeverity recommendationSeverity;
  private final int instanceCount;
  private final String[] messageParameters;
  private final Value details;

  DesignGuidanceResult(boolean hasGuidance, String key, RecommendationSeverity recommendationSeverity,
      int instanceCount, String[] messageParameters, Value details) {
    this.hasGuidance = hasGuidance;
    this.key = key;
    this.recommendationSeverity = recommendationSeverity;
    this.instanceCount = instanceCount;
    this.messageParameters = messageParameters;
    this.details = details;
  }

  public boolean hasGuidance() {
    return hasGuidance;
  }

  public String getKey() {
    return key;
  }

  /** The severity set, or null when none was. */
  public RecommendationSeverity getRecommendationSeverity() {
    return recommendationSeverity;
  }

  public int getInstanceCount() {
    return instanceCount;
  }

  /** The message parameters set (null when none were). */
  public String[] getMessageParameters() {
    return messageParameters == null ? null : messageParameters.clone();
  }

  public Value getDetails() {
    return details;
  }
}
