// Stand-in for the platform's design guidance result builder.
package com.torneno.designguidance.evaluation;

import com.torneno.core.expr.portable.Value;
import com.torneno.designguidance.entities.RecommendationSeverity;

public final class DesignGuidanceResultBuilder {
  private boolean hasGuidance;
  private String key;
  private RecommendationSeverity recommendationSeverity;
  private int instanceCount;
  private String[] messageParameters;
  private Value details;

  private DesignGuidanceResultBuilder() {
  }

  public static DesignGuidanceResultBuilder builder() {
    return new DesignGuidanceResultBuilder();
  }

  /** A result with no guidance. */
  public static DesignGuidanceResult emptyDesignGuidanceResult() {
    return builder().build();
  }

  public DesignGuidanceResultBuilder setHasGuidance(boolean hasGuidance) {
    this.hasGuidance = hasGuidance;
    return this;
  }

  public DesignGuidanceResultBuilder setKey(String key) {
    this.key = key;
    return this;
  }

  public DesignGuidanceResultBuilder setRecommendationSeverity(RecommendationSeverity recommendationSeverity) {
    this.recommendationSeverity = recommendationSeverity;
    return this;
  }

  public DesignGuidanceResultBuilder setInstanceCount(int instanceCount) {
    this.instanceCount = instanceCount;
    return this;
  }

  public DesignGuidanceResultBuilder setMessageParameters(String[] messageParameters) {
    this.messageParameters = messageParameters == null ? null : messageParameters.clone();
    return this;
  }

  public DesignGuidanceResultBuilder setDetails(Value details) {
    this.details = details;
    return this;
  }

  public DesignGuidanceResult build() {
    return new DesignGuidanceResult(hasGuidance, key, recommendationSeverity, instanceCount, messageParameters, details);
  }
}
