// Stand-in for the platform's design guidance severities.
package com.torneno.designguidance.entities;

public enum RecommendationSeverity {
  HIGH,
  MEDIUM
}
